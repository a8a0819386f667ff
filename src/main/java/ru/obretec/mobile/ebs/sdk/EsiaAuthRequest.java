/*
 * Holds an ESIA authorization request's info system and auth URL. It can only be created through
 * its nested Builder, because the constructor is private, and it has no setters. equals and
 * hashCode compare both fields null-safely, and toString renders them as a JSON-like string.
 */
package ru.obretec.mobile.ebs.sdk;

@Deprecated
public class EsiaAuthRequest {
   private String infoSystem;
   private String esiaAuthUrl;
   
   private EsiaAuthRequest(String infoSystem, String esiaAuthUrl) {
      this.infoSystem = infoSystem;
      this.esiaAuthUrl = esiaAuthUrl;
   }
   
   public String getInfoSsytem() {
      return this.infoSystem;
   }
   
   public String getEsiaAuthUrl() {
      return this.esiaAuthUrl;
   }
   
   @Override
   public String toString() {
      // A null field prints as empty quotes, so null and "" give the same text, e.g. {
      // "infoSystem": "", "esiaAuthUrl": "" }.
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("{ ").append("\"infoSystem\": \"");
      if(this.infoSystem == null) {
         stringBuilder.append("");
      } else {
         stringBuilder.append(this.infoSystem);
      }
      
      stringBuilder.append("\", ").append("\"esiaAuthUrl\": \"");
      if(this.esiaAuthUrl == null) {
         stringBuilder.append("");
      } else {
         stringBuilder.append(this.esiaAuthUrl);
      }
      
      stringBuilder.append("\"").append(" }");
      return stringBuilder.toString();
   }
   
   @Override
   public boolean equals(Object o) {
      // getClass equality means a subclass instance never equals a plain EsiaAuthRequest. Two
      // nulls in the same field count as equal.
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         EsiaAuthRequest other = (EsiaAuthRequest)o;
         if(this.infoSystem != null) {
            if(!this.infoSystem.equals(other.infoSystem)) {
               return false;
            }
         } else if(other.infoSystem != null) {
            return false;
         }
         
         if(this.esiaAuthUrl != null) {
            if(!this.esiaAuthUrl.equals(other.esiaAuthUrl)) {
               return false;
            }
         } else if(other.esiaAuthUrl != null) {
            return false;
         }
         
         return true;
      } else {
         return false;
      }
   }
   
   @Override
   public int hashCode() {
      // Combines the two field hashes with multiplier 31 and null as 0, consistent with equals;
      // e.g. both fields null gives 0.
      int result = this.infoSystem != null?this.infoSystem.hashCode():0;
      result = 31 * result;
      result = result + (this.esiaAuthUrl != null?this.esiaAuthUrl.hashCode():0);
      return result;
   }
   
   /**
    * Fields start null and build() accepts any subset of them. Each build() makes a new request
    * from the current values, so one builder can produce several requests.
    */
   public static class Builder {
      private String infoSystem;
      private String esiaAuthUrl;
      
      public Builder() {
      }
      
      public EsiaAuthRequest.Builder infoSystem(String infoSystem) {
         this.infoSystem = infoSystem;
         return this;
      }
      
      public EsiaAuthRequest.Builder esiaAuthUrl(String esiaAuthUrl) {
         this.esiaAuthUrl = esiaAuthUrl;
         return this;
      }
      
      public EsiaAuthRequest build() {
         return new EsiaAuthRequest(this.infoSystem, this.esiaAuthUrl);
      }
   }
}
