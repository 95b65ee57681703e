-- The bank back end's tables, for MariaDB: mariadb bank < src/main/resources/schema.sql

CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    phone_number VARCHAR(20) NOT NULL,
    pin CHAR(4) NOT NULL,
    password VARCHAR(100) NOT NULL,
    current_balance DECIMAL(12, 2) NOT NULL DEFAULT 0,
    saving_balance DECIMAL(12, 2) NOT NULL DEFAULT 0,
    mortgage_balance DECIMAL(12, 2) NOT NULL DEFAULT 0,
    money_market_balance DECIMAL(12, 2) NOT NULL DEFAULT 0,
    spend_percentage INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS worker_events (
    id INT AUTO_INCREMENT PRIMARY KEY,
    worker_first_name VARCHAR(100) NOT NULL,
    title VARCHAR(200) NOT NULL,
    event_date DATE NOT NULL,
    start_time TIME NOT NULL,
    end_time TIME NOT NULL
);

-- name: a lower-case EnvironmentName; env_bugs_type_N: the bugs of each BugType on the last build
CREATE TABLE IF NOT EXISTS environments (
    name VARCHAR(20) PRIMARY KEY,
    is_up BOOLEAN NOT NULL,
    env_bugs_type_0 INT NOT NULL DEFAULT 0,
    env_bugs_type_1 INT NOT NULL DEFAULT 0,
    env_bugs_type_2 INT NOT NULL DEFAULT 0,
    env_bugs_type_3 INT NOT NULL DEFAULT 0,
    env_bugs_type_4 INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS mortgage_offers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    offer_date DATE NOT NULL
);

-- product_name in lower case
CREATE TABLE IF NOT EXISTS product_purchases (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    product_name VARCHAR(100) NOT NULL,
    purchase_date DATE NOT NULL
);
