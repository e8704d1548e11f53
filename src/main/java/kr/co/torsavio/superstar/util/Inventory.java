package kr.co.torsavio.superstar.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the account owns, as queryInventoryAsync found them.
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    /**
     * The live list, not a copy: changes made by a caller show up here.
     */
    public List<Purchase> getAllPurchases() { return mPurchases; }

    void addPurchase(Purchase p) { mPurchases.add(p); }
}
