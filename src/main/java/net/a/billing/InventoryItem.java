/*
 * A plain mutable holder for the three strings ItemsAdapter shows in each list row.
 */
package net.a.billing;

/** One item of the purchase list: its SKU, title and price as the store gave them. */
class InventoryItem {

	public String productId;
	public String title;
	public String price;

	InventoryItem(String productId, String title, String price) {
		this.productId = productId;
		this.title = title;
		this.price = price;
	}
}
