/*
 * Carries one users row as read by DatabaseToolkit. Every field is set once by the constructor and
 * only read afterwards through getters.
 */
package app;

public class User {

    private String id;
    private String name;
    private String phoneNumber;
    /**
     * Checked digit by digit at asked positions by UsersToolkit.getUserByPinAndPassMasks.
     */
    private String pin;
    /**
     * Compared lower-cased, position by position, in UsersToolkit.
     */
    private String password;
    /**
     * The four balances are double amounts taken from the matching database columns.
     */
    private double currentBalance;
    private double savingBalance;
    private double mortgageBalance;
    private double moneyMarketBalance;
    /**
     * A whole number read from the spend_percentage column.
     */
    private int spendPercentage;

    /**
     * The argument order matches the order queryUsers reads columns in; the four doubles are
     * positional, so swapping two of them still compiles.
     */
    public User(String id, String name, String phoneNumber, String pin, String password, double currentBalance,
                double savingBalance, double mortgageBalance, double moneyMarketBalance, int spendPercentage) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.pin = pin;
        this.password = password;
        this.currentBalance = currentBalance;
        this.savingBalance = savingBalance;
        this.mortgageBalance = mortgageBalance;
        this.moneyMarketBalance = moneyMarketBalance;
        this.spendPercentage = spendPercentage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPin() {
        return pin;
    }

    public String getPassword() {
        return password;
    }

    public double getCurrentBalance() {
        return currentBalance;
    }

    public double getSavingBalance() {
        return savingBalance;
    }

    public double getMortgageBalance() {
        return mortgageBalance;
    }

    public double getMoneyMarketBalance() {
        return moneyMarketBalance;
    }

    public int getSpendPercentage() {
        return spendPercentage;
    }
}
