/*
 * Callback the live reloader runs on field_1755 after custom items reload.
 */
package com.ralrilio.client.custom;

public interface CustomItemCreativeInventoryRefresh {
    void ralrilio$refreshCustomItems();
}
