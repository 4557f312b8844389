/*
 * Holds one premium flag, which is false until setPremium changes it.
 */
package com.gardavex.snapmeup.model;

public class PurchaseData {

    private boolean premium;

    public PurchaseData() {

    }

    /** ====== */
    /** GETTER */
    /** ====== */
    public boolean getPremium() {
        return premium;
    }

    /** ====== */
    /** SETTER */
    /** ====== */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

}
