package boku.view;

/**
 * Payment statuses shown on the payment panel.
 */
public enum PaymentStatus {
    PROCESSING("Processing");

    private final String value;

    PaymentStatus(String value) {
        this.value = value;
    }

    /**
     * @return the text handed to the panel page's setPaymentStatus
     */
    public String getValue() {
        return value;
    }
}
