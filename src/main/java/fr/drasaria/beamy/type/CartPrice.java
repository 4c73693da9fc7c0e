package fr.drasaria.beamy.type;

/**
 * 
 * <p>DataType CartPrice rappelant le prix total d'un panier pour un store.</p>
 *
 */
public class CartPrice {	
	public Float price;    // dans la monnaie du pays (ex. €)
	/**
	 * Identifies the store whose cart total is held in price.
	 */
	public Integer idStore;
}
