// Stand-in of the Vault API (not the real plug-in): only what DeathPenalty calls.
package net.milkbowl.vault.economy;

/** The outcome of an economy call: amount moved, balance after it, and success or the error. */
public class EconomyResponse {
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
