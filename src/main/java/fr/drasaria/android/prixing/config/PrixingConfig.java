/*
 * Holds app-wide constants: the base image URL, a ticket size limit and the default local search
 * radius.
 */
package fr.drasaria.android.prixing.config;

public final class PrixingConfig {
    private PrixingConfig() {

    }

    public static final String BASE_IMAGE_URL          = "http://www.prixing.fr/images/";

    public static final long   TICKET_MAX_SIZE         = 4000000;

    public static final int    DEFAULT_LOCAL_SEARCH_RADIUS = 20;

}
