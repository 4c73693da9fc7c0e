/*
 * Holds fifteen public string fields, each set once by the constructor, along with matching public
 * key-name constants.
 */
package fr.drasaria.beamy.type;

/**
 * 
 * <p>DataType Garantie étendue.</p>
 * 
 */
public class Guarantee {
	/**
	 * Each constant is the snake_case form of the field in the same position below; for example,
	 * GP_FAMILLE matches gpFamille.
	 */
	public static final String GP_ID = "gp_id";
	public static final String GP_FAMILLE = "gp_famille";
	public static final String GP_CATEGORIE = "gp_categorie";
	public static final String KELKOO_CATEGORIE = "kelkoo_categorie";
	public static final String LE_GUIDE_CATEGORIE = "le_guide_categorie";
	public static final String IS_FAT = "is_fat";
	public static final String TRANCHE = "tranche";
	public static final String PRIX = "prix";
	public static final String GARANTIE_TYPE = "garantie_type";
	public static final String DUREE = "duree";
	public static final String DESCRIPTION = "description";
	public static final String LINK = "link";
	public static final String IMG_URL = "img_url";
	public static final String TITRE_DETAIL = "titre_detail";
	public static final String DESCRIPTION_DETAIL = "description_detail";
	
	public String gpId;
	public String gpFamille;
	public String gpCategorie;
	public String kelkooCategorie;
	public String leGuideCategorie;
	/**
	 * Every value, including isFat, prix and duree, is kept as a String, so any numeric or boolean
	 * meaning is left to the caller.
	 */
	public String isFat;
	public String tranche;
	public String prix;
	public String garantieType;
	public String duree;
	public String description;
	public String link;
	public String imgUrl;
	public String titreDetail;
	public String descriptionDetail;
	
	/**
	 * Parameters come in the same order as the fields and are stored as given, nulls included,
	 * with no parsing or checks.
	 */
	public Guarantee(final String gpId, final String gpFamille,
			final String gpCategorie, final String kelkooCategorie,
			final String leGuideCategorie, final String isFat,
			final String tranche, final String prix,
			final String garantieType, final String duree,
			final String description, final String link, final String imgUrl,
			final String titreDetail, final String descriptionDetail) {
		super();
		this.gpId = gpId;
		this.gpFamille = gpFamille;
		this.gpCategorie = gpCategorie;
		this.kelkooCategorie = kelkooCategorie;
		this.leGuideCategorie = leGuideCategorie;
		this.isFat = isFat;
		this.tranche = tranche;
		this.prix = prix;
		this.garantieType = garantieType;
		this.duree = duree;
		this.description = description;
		this.link = link;
		this.imgUrl = imgUrl;
		this.titreDetail = titreDetail;
		this.descriptionDetail = descriptionDetail;
	}
	
}
