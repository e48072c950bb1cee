package boku.view;

/**
 * Payment progress steps shown on the payment panel.
 */
public enum PaymentProgress {
    CONTACTING_BOKU("Contacting Boku");

    private final String value;

    PaymentProgress(String value) {
        this.value = value;
    }

    /**
     * @return the text handed to the panel page's setPaymentProgress
     */
    public String getValue() {
        return value;
    }
}
