/*
 * Plain holder pairing a name with a list of items.
 */
package com.ixlaren.android.pe.activity;

import java.util.List;

class TitledItemList {
    public String name;
    public List items;

    TitledItemList() {
    }
}
