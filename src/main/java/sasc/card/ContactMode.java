package sasc.card;

/**
 * The Contact Mode represents how a smart card terminal may communicate with
 * smart cards.
 *
 */
public enum ContactMode {

    /**
     * Smart cards are physically contacted by the card reader.
     */
    CONTACTED,
    
    /**
     * Smart cards are communicated with contactlessly.
     */
    CONTACTLESS;

}
