package ru.obretec.mobile.ebs.sdk;

/**
 * Класс для результата верификации
 * Содержит:
 * <ul>
 * <li>код проверки</li>
 * <li>токен верификации</li>
 * <li>дата экспирации токена</li>
 * </ul>
 */
@Deprecated
public final class VerificationResult {

    /**
     * resultCode is a primitive, so if the Builder never sets it, it is 0, not null.
     */
    private int resultCode;
    private String verifyToken;
    /**
     * expired is kept as text and never parsed, so equality depends on the exact string.
     */
    private String expired;

    private VerificationResult(int resultCode, String verifyToken, String expired) {
        this.resultCode = resultCode;
        this.verifyToken = verifyToken;
        this.expired = expired;
    }

    /**
     * Сборщик класса {@link VerificationResult}
     */
    public static class Builder {
        private int resultCode;
        private String verifyToken;
        private String expired;

        public VerificationResult build() {
            return new VerificationResult(resultCode, verifyToken, expired);
        }

        public Builder expired(String expired) {
            this.expired = expired;
            return this;
        }

        public Builder resultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        public Builder verifyToken(String verifyToken) {
            this.verifyToken = verifyToken;
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VerificationResult that = (VerificationResult) o;

        if (resultCode != that.resultCode) return false;
        if (verifyToken != null ? !verifyToken.equals(that.verifyToken) : that.verifyToken != null)
            return false;
        return expired != null ? expired.equals(that.expired) : that.expired == null;
    }

    public String getExpired() {
        return expired;
    }

    /**
     * Метод для получения кода проверки
     *
     * @return код проверки
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * Метод для получения токена верификации
     *
     * @return токен верификации
     */
    public String getVerifyToken() {
        return verifyToken;
    }

    @Override
    public int hashCode() {
        // For example, resultCode 2 with both strings null gives 31 * (31 * 2 + 0) + 0 = 1922.
        int result = resultCode;
        result = 31 * result + (verifyToken != null ? verifyToken.hashCode() : 0);
        result = 31 * result + (expired != null ? expired.hashCode() : 0);
        return result;
    }

    /**
     * Метод для проверки пустоста объекта результата
     *
     * @return true, если этот объект результата является пустым, false в противном случае
     */
    public boolean isEmpty() {
        // Emptiness checks only verifyToken and expired. resultCode plays no part, so a result
        // with any code but no token still counts as empty.
        return verifyToken == null || verifyToken.equals("") || expired == null || expired.equals("");
    }

    /**
     * Метод для проверки непустоты объекта результата
     *
     * @return true, если этот объект результата не является пустым, false в противном случае
     */
    public boolean isNotEmpty() {
        // This is the exact negation of isEmpty.
        return verifyToken != null && !verifyToken.equals("") && expired != null && !expired.equals("");
    }

    @Override
    public String toString() {
        // resultCode is written in quotes, so it appears as a string value, for example
        // "resultCode": "0".
        return "{ " +
            "\"resultCode\": \"" + resultCode + "\", " +
            "\"verifyToken\": \"" + (verifyToken == null ? "" : verifyToken) + "\", " +
            "\"expired\": \"" + (expired == null ? "" : expired) + "\"" +
            " }";
    }
}
