/*
 * Keeps one JDBC connection that every static method shares. connect opens it from the db.url,
 * db.user and db.password properties and reuses it while it still answers. All reads and writes go
 * through prepare, which binds arguments to placeholders in order. Queries cover user rows, worker
 * calendar events, bug counts and up state per environment, and last-month counts of mortgage
 * offers and product buyers; scheduleEvent is the only write. connect must have left a connection
 * before any query runs. Failures in connect and scheduleEvent are printed and reported through
 * isFailedConnection or a false result, while the query helpers rethrow them unchecked.
 */
package app;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

// Settings (system properties): db.url, db.user, db.password
public class DatabaseToolkit {

    /**
     * Shared by every query; volatile so unsynchronized readers such as hasConnected see what the
     * synchronized connect last wrote.
     */
    private static volatile Connection connection;
    /**
     * True only when the latest connect attempt threw; each new attempt resets it first.
     */
    private static volatile boolean failedConnection;

    public static synchronized void connect() {
        try {
            // An existing connection is kept if it answers a validity check within 2 seconds, so
            // repeated connect calls are cheap.
            if(connection != null && connection.isValid(2))
                return;
            // Dropping the stale connection first makes hasConnected read false while the new
            // attempt is running.
            connection = null;
            failedConnection = false;
            // When a property is unset, the defaults point at a local MariaDB database named bank.
            connection = DriverManager.getConnection(
                    System.getProperty("db.url", "jdbc:mariadb://localhost:3306/bank"),
                    System.getProperty("db.user", "root"),
                    System.getProperty("db.password", ""));
        } catch(SQLException e) {
            // The error is printed, not thrown; callers learn of it through isFailedConnection and
            // hasConnected.
            e.printStackTrace();
            connection = null;
            failedConnection = true;
        }
    }

    /**
     * Reports only that a connection object is held; it does not re-check that the connection is
     * still valid.
     */
    public static boolean hasConnected() {
        return connection != null;
    }

    public static boolean isFailedConnection() {
        return failedConnection;
    }

    public static LinkedList<User> getUsers() {
        return queryUsers("SELECT * FROM users");
    }

    public static User getUserWithId(String id) {
        // The id is bound as a string parameter; an id with no row gives null, and several rows
        // give the first in result order.
        LinkedList<User> users = queryUsers("SELECT * FROM users WHERE id = ?", id);
        return users.isEmpty() ? null : users.getFirst();
    }

    public static LinkedList<WorkerEvent> getEventsOfWorker(String firstName) {
        // An empty condition leaves only the first-name filter, so every event of that worker
        // comes back, ordered by date and start time.
        return queryEvents("", firstName);
    }

    public static LinkedList<WorkerEvent> getEventsOfWorkerForDate(String firstName, String date) {
        // The appended condition adds a second placeholder, which the date fills.
        return queryEvents(" AND event_date = ?", firstName, date);
    }

    public static boolean scheduleEvent(String firstName, String date, String startTime, String endTime) {
        // The title is always the literal 'Meeting'; date and times are bound as given, so the
        // database decides whether they parse.
        try(PreparedStatement statement = prepare("INSERT INTO worker_events (worker_first_name, title, event_date, " +
                "start_time, end_time) VALUES (?, 'Meeting', ?, ?, ?)", firstName, date, startTime, endTime)) {
            // True only when exactly one row was inserted; a rejected value ends in the catch
            // below and gives false instead of an exception.
            return statement.executeUpdate() == 1;
        } catch(SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int numberOfBugsOfType(BugType bugType) {
        // Column names cannot be bound parameters, so the enum constant's name is spliced in; SUM
        // over all environment rows, e.g. column values 0 and 5 give 5.
        return queryNumber("SELECT SUM(" + bugType.name() + ") FROM environments");
    }

    public static int numberOfBugsInEnvironment(EnvironmentName environment) {
        LinkedList<String> columns = new LinkedList<>();
        // Builds env_bugs_type_0 + ... + env_bugs_type_4 from every BugType constant, so a new
        // constant needs a matching column.
        for(BugType bugType : BugType.values())
            columns.add(bugType.name());
        // Adds that row's five bug columns, e.g. 3, 0, 1, 0, 0 gives 4; an environment with no row
        // gives 0.
        return queryNumber("SELECT " + String.join(" + ", columns) + " FROM environments WHERE name = ?", environment.name());
    }

    public static int numberOfBugsOfTypeInEnvironment(EnvironmentName environment, BugType bugType) {
        return queryNumber("SELECT " + bugType.name() + " FROM environments WHERE name = ?", environment.name());
    }

    public static boolean isEnvironmentUp(EnvironmentName environment) {
        // is_up is read as an int, so a stored TRUE (1) means up and a missing row (0) means down.
        return queryNumber("SELECT is_up FROM environments WHERE name = ?", environment.name()) > 0;
    }

    public static int numberOfMortgagesOffered() {
        // The month window is counted back from the database server's current date; an offer from
        // two months ago is not counted.
        return queryNumber("SELECT COUNT(*) FROM mortgage_offers WHERE offer_date >= CURDATE() - INTERVAL 1 MONTH");
    }

    public static int numberOfUsersUsingProduct(String productName) {
        // DISTINCT counts each buyer once: purchases by users 1, 1 and 2 in the window give 2.
        return queryNumber("SELECT COUNT(DISTINCT user_id) FROM product_purchases WHERE product_name = ? " +
                "AND purchase_date >= CURDATE() - INTERVAL 1 MONTH", productName);
    }

    /**
     * Values fill placeholders 1 to n in argument order. The caller owns the returned statement
     * and must close it. connection must already be set.
     */
    private static PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for(int i = 0; i < values.length; i ++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

    private static int queryNumber(String sql, Object... values) {
        try(PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            // Returns the first column of the first row; no row gives 0, and so does SQL NULL,
            // because getInt maps NULL to 0.
            return rs.next() ? rs.getInt(1) : 0;
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each row becomes a User, read by column name and passed in constructor order; no rows give
     * an empty list.
     */
    private static LinkedList<User> queryUsers(String sql, Object... values) {
        LinkedList<User> users = new LinkedList<>();
        try(PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            while(rs.next())
                users.add(new User(rs.getString("id"), rs.getString("name"), rs.getString("phone_number"),
                        rs.getString("pin"), rs.getString("password"), rs.getDouble("current_balance"),
                        rs.getDouble("saving_balance"), rs.getDouble("mortgage_balance"),
                        rs.getDouble("money_market_balance"), rs.getInt("spend_percentage")));
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
        return users;
    }

    private static LinkedList<WorkerEvent> queryEvents(String dateCondition, Object... values) {
        LinkedList<WorkerEvent> events = new LinkedList<>();
        // dateCondition is spliced in right after the name filter and must carry one placeholder
        // for each extra value. TIME_FORMAT turns 09:00:00 into 09:00, and the aliases keep the
        // column names that getString reads.
        try(PreparedStatement statement = prepare("SELECT title, event_date, TIME_FORMAT(start_time, '%H:%i') AS start_time, " +
                "TIME_FORMAT(end_time, '%H:%i') AS end_time FROM worker_events WHERE worker_first_name = ?" + dateCondition +
                " ORDER BY event_date, start_time", values); ResultSet rs = statement.executeQuery()) {
            while(rs.next())
                events.add(new WorkerEvent(rs.getString("title"), rs.getString("event_date"),
                        rs.getString("start_time"), rs.getString("end_time")));
        } catch(SQLException e) {
            throw new RuntimeException(e);
        }
        return events;
    }
}
