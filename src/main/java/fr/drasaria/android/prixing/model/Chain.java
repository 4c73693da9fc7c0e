/*
 * Holds fixed chain ids and maps the variant ids of a group to a single main id for that group.
 * Ids outside every group map to themselves.
 */
package fr.drasaria.android.prixing.model;

public class Chain extends BaseModel {
	public static final long PETIT_CASINO = 249L;
	public static final long GEANT_CASINO = 24L;
	public static final long HYPER_CASINO = 92L;
	public static final long CASINO_SUPERMARCHE = 91L;
	public static final long CASINO_EXPRESS = 1113L;
	public static final long CARREFOUR = 12L;
	public static final long CARREFOUR_CITY = 87L;
	public static final long CARREFOUR_MARKET = 84L;
	public static final long ECOMARCHE = 88L;
	public static final long CARREFOUR_CONTACT = 90L;
	public static final long CARREFOUR_PLANET = 807L;
	public static final long CARREFOUR_EXPRESS = 703L;
	public static final long CARREFOUR_MONTAGNE = 1055L;
	public static final long AUCHAN = 3L;
	public static final long AUCHAN_HALLES = 463L;
	public static final long INTERMARCHE_HYPER = 29L;
	public static final long INTERMARCHE_SUPER = 1116L;
	public static final long INTERMARCHE_EXPRESS = 1117L;
	public static final long INTERMARCHE_CONTACT = 1118L;
	public static final long LECLERC = 82L;
	public static final long LECLERC_DRIVE = 462L;
	public static final long MARCHE_U = 85L;
	public static final long U_EXPRESS = 86L;
	public static final long HYPER_U = 27L;
	public static final long SUPER_U = 48L;
	public static final long MONOPRIX = 41L;
	public static final long MONOP = 94L;
	public static final long DAILY_MONOP = 96L;

	/**
	 * Java cannot switch on a long, so the id and every case label are cast to int. For example,
	 * 87 maps to 12, 1117 maps to 29, and an unlisted id such as 5 comes back unchanged.
	 */
	public static long getMainChainId(long chainId) {
		switch ((int) chainId) {
		case (int) PETIT_CASINO:
		case (int) GEANT_CASINO:
		case (int) CASINO_SUPERMARCHE:
		case (int) CASINO_EXPRESS:
			return GEANT_CASINO;
		case (int) SUPER_U:
		case (int) MARCHE_U:
		case (int) U_EXPRESS:
		case (int) HYPER_U:
			return HYPER_U;
		case (int) CARREFOUR:
		case (int) CARREFOUR_CITY:
		case (int) CARREFOUR_MARKET:
		case (int) CARREFOUR_CONTACT:
		case (int) CARREFOUR_PLANET:
		case (int) CARREFOUR_EXPRESS:
		case (int) CARREFOUR_MONTAGNE:
			return CARREFOUR;
		case (int) AUCHAN:
		case (int) AUCHAN_HALLES:
			return AUCHAN;
		case (int) LECLERC:
		case (int) LECLERC_DRIVE:
			return LECLERC;
		case (int) MONOPRIX:
		case (int) MONOP:
		case (int) DAILY_MONOP:
			return MONOPRIX;
		case (int) INTERMARCHE_HYPER:
		case (int) ECOMARCHE:
		case (int) INTERMARCHE_SUPER:
		case (int) INTERMARCHE_EXPRESS:
		case (int) INTERMARCHE_CONTACT:
			return INTERMARCHE_HYPER;
		default:
			return chainId;
		}

	}

	public Chain() {
	}

}
