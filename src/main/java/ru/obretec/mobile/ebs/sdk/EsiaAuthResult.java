package ru.obretec.mobile.ebs.sdk;

/**
 * Класс для результата авторизации через ЕСИА
 * Содержит:
 * <ul>
 * <li>код подтверждения</li>
 * <li>код состояния</li>
 * </ul>
 */
@Deprecated
public class EsiaAuthResult {

    /**
     * Both fields may be null, because the Builder passes through whatever was set or nothing at
     * all.
     */
    private String state;
    private String code;

    private EsiaAuthResult(String state, String code) {
        this.state = state;
        this.code = code;
    }

    /**
     * Сборщик класса {@link EsiaAuthResult}
     */
    public static class Builder {
        private String state;
        private String code;

        public EsiaAuthResult build() {
            return new EsiaAuthResult(state, code);
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EsiaAuthResult that = (EsiaAuthResult) o;

        // Equality is null-safe, so two results with null in the same field are equal.
        if (state != null ? !state.equals(that.state) : that.state != null)
            return false;
        return code != null ? code.equals(that.code) : that.code == null;
    }

    /**
     * Метод для получения кода подтверждения
     *
     * @return код подтверждения
     */
    public String getCode() {
        return code;
    }

    /**
     * Метод для получения кода состояния
     *
     * @return код состояния
     */
    public String getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, in step with equals treating two nulls as equal.
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }

    /**
     * Метод для проверки пустоста объекта результата
     *
     * @return true, если этот объект результата является пустым, false в противном случае
     */
    public boolean isEmpty() {
        // A result is empty when either field is null or "", so one filled field is not enough.
        // isNotEmpty is the exact negation of this.
        return state == null || state.equals("") || code == null || code.equals("");
    }

    /**
     * Метод для проверки непустоты объекта результата
     *
     * @return true, если этот объект результата не является пустым, false в противном случае
     */
    public boolean isNotEmpty() {
        return state != null && !state.equals("") && code != null && !code.equals("");
    }

    @Override
    public String toString() {
        // A null field prints as "", so the text cannot tell null from an empty string, even
        // though equals can.
        return "{ " +
            "\"state\": \"" + (state == null ? "" : state) + "\", " +
            "\"code\": \"" + (code == null ? "" : code) + "\"" +
            " }";
    }
}
