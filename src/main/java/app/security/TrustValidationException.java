package app.security;

/**
 * Что-то пошло не так при проверке достоверности сертификата.
 */
public class TrustValidationException extends Exception {

    /**
     * @param detailMessage подробное сообщение (которое сохраняется для более поздней выборки
     *                      методом {@link #getMessage()}).
     * @param causeException причина (которая сохраняется для более поздней выборки методом
     *                       {@link #getCause()}).
     */
    public TrustValidationException(String detailMessage, Exception causeException) {
        // Checked wrapper so a failed trust check can be logged together with its original cause.
        super(detailMessage, causeException);
    }
}
