/*
 * Holds an information-system id and a session id, which can only be set through Builder because
 * the constructor is private. equals and hashCode compare both fields and treat null safely.
 * toString renders them as a JSON-like object.
 */
package ru.obretec.mobile.ebs.sdk;

/**
 * Класс для запроса проверки данных
 * Содержит:
 * <ul>
 * <li>идентификатор проверяемой информационной системы</li>
 * <li>идентификатор сессии</li>
 * </ul>
 */
@Deprecated
public class VerificationRequest {

    /**
     * Set only by the constructor and there are no setters, so values fixed at build time stay
     * unchanged.
     */
    private String infoSystem;
    private String sessionId;

    private VerificationRequest(String infoSystem, String sessionId) {
        this.infoSystem = infoSystem;
        this.sessionId = sessionId;
    }

    /**
     * Сборщик класса {@link VerificationRequest}
     */
    public static class Builder {
        private String infoSystem;
        private String sessionId;

        /**
         * Each call makes a new object from the builder's current values, and any field never set
         * stays null.
         */
        public VerificationRequest build() {
            return new VerificationRequest(infoSystem, sessionId);
        }

        public Builder infoSystem(String infoSystem) {
            this.infoSystem = infoSystem;
            return this;
        }

        public Builder sessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VerificationRequest that = (VerificationRequest) o;

        // Two nulls count as equal, while null against a non-null value does not.
        if (infoSystem != null ? !infoSystem.equals(that.infoSystem) : that.infoSystem != null)
            return false;
        return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
    }

    /**
     * Метод для получения идентификатора проверяемой информационной системы
     *
     * @return Идентификатор проверяемой информационной системы
     */
    public String getInfoSsytem() {
        return infoSystem;
    }

    /**
     * Метод для получения идентификатора сессии
     *
     * @return Идентификатор сессии
     */
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public int hashCode() {
        // Example: with both fields null the result is 31 * 0 + 0 = 0.
        int result = infoSystem != null ? infoSystem.hashCode() : 0;
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null field prints as "", so a null and an empty string give the same text even though
        // equals tells them apart.
        return "{ " +
            "\"infoSystem\": \"" + (infoSystem == null ? "" : infoSystem) + "\", " +
            "\"sessionId\": \"" + (sessionId == null ? "" : sessionId) + "\"" +
            " }";
    }
}
