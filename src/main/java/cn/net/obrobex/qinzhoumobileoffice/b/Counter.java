package cn.net.obrobex.qinzhoumobileoffice.b;

/**
 * A mutable int holder; count starts at 0 and has no locking.
 */
public class Counter {
    public int count;
}
