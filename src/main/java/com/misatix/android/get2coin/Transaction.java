/*
 * Plain data holder for one transaction's id, user, usage text, start and finish times, amounts,
 * currency code and state.
 */
package com.misatix.android.get2coin;

public class Transaction {
    public String transactionId;
    public String userid;
    public String usage;
    public long startTime;
    public long finishTime;
    public long cents;
    public int currency;
    public long state;
    public long amount;
}
