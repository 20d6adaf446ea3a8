/*
 * Stand-in for the agent's inventory bundle (com.ibm.esa.inventory): receives
 * the inventories to report.
 */
package com.ibm.esa.inventory;

public interface IInventoryReporter {

    public void reportInventory(Inventory inventory);
}
