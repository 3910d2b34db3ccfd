/*
 * Mutable holder pairing an int command code with an optional double amount and reference string,
 * each exposed through a plain getter and setter.
 */
package com.aldezo.selfpay.device.creditcard.event;

public class EventPENReader {
    private int cmd;
    private double amount;
    private String ref;

    /**
     * Leaves amount at 0.0 and ref null; the two-argument constructor below leaves only amount at
     * 0.0.
     */
    public EventPENReader(int cmd) {
        this.cmd = cmd;
    }

    public EventPENReader(int cmd, String ref) {
        this.cmd = cmd;
        this.ref = ref;
    }

    public EventPENReader(int cmd, double amount, String ref) {
        this.cmd = cmd;
        this.amount = amount;
        this.ref = ref;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }
}
