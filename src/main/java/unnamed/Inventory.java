/*
 * Keeps owned purchases keyed by sku, so adding a second purchase with the same sku replaces the
 * first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the user owns and has not consumed yet, by sku.
 */
public class Inventory {
	/**
	 * Insertion order is kept, so getAllSkus and getSkus list skus in the order purchases were
	 * added.
	 */
	private final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();

	public List<String> getSkus(String itemType) {
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : purchases.values()) {
			if (purchase.getItemType().equals(itemType)) skus.add(purchase.getSku());
		}
		return skus;
	}

	public List<String> getAllSkus() {
		// A copy: changing the list leaves the inventory as it was.
		return new ArrayList<String>(purchases.keySet());
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		purchases.put(purchase.getSku(), purchase);
	}

	public void removePurchase(Purchase purchase) {
		purchases.remove(purchase.getSku());
	}
}
