/*
 * Stand-in for the billing of the app store, through which the sync server would charge the
 * user for a subscription plan. It cannot be had here, so every purchase answers unpaid; only a
 * test may make it answer paid (SyncServer.setPurchasesPaid), the command line cannot.
 */
package syncstub;

/**
 * Tells whether the store confirmed the payment of a plan.
 */
final class Billing {

    private boolean paid;

    /** @return true if the store confirmed that the user paid for the plan */
    synchronized boolean charge(Accounts.User user, Accounts.Plan plan) {
        System.out.println("billing: " + user.username + " buys plan " + plan.name + " at "
                + plan.price + ": " + (paid ? "paid" : "unpaid"));
        return paid;
    }

    synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }
}
