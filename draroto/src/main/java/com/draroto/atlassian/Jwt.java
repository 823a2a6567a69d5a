/*
 * Reads and verifies a received token, and builds outgoing HS256 tokens through static methods. An
 * instance keeps the raw token: getClaimItem parses it without checking the signature, while
 * checkToken verifies the HMAC with the shared secret and rejects an expired token. The builders
 * set issuer, issue time and an expiry 120000 ms later, and the qsh variants add a query-string
 * hash computed by JwtAtlassian from method, path and parameters. JOSE and parse failures are
 * mapped to the wrong-format exception, a bad signature to the fraudulent one and expiry to the
 * too-old one.
 */
package com.draroto.atlassian;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

public class Jwt {

   public static class JwtFraudulentException extends Exception {
   }

   public static class JwtWrongFormatException extends Exception {
   }

   public static class JwtTooOldException extends Exception {
   }

   /**
    * Overwritten by each getClaimItem call.
    */
   private String lastClaim;
   /**
    * Set by checkJwt; null when the token has no exp claim.
    */
   private Date jwtExp;
   private final String token;

   public Jwt(String token) {
      this.token = token;
   }

   /**
    * Parses, then checks the signature before reading the claims: a mismatch gives
    * JwtFraudulentException, and parse or JOSE errors give JwtWrongFormatException.
    */
   private JWTClaimsSet read(String jwt, JWSVerifier verifier) throws JwtFraudulentException, JwtWrongFormatException {
      try {
         JWSObject jwsObject = JWSObject.parse(jwt);

         if (!jwsObject.verify(verifier))
            throw new JwtFraudulentException();

         JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();

         return JWTClaimsSet.parse(jsonPayload);
      } catch (java.text.ParseException e) {
         throw new JwtWrongFormatException();
      } catch (JOSEException e) {
         throw new JwtWrongFormatException();
      }

   }

   /**
    * Reads claims without checking the signature; checkToken is the call that verifies it.
    */
   private JWTClaimsSet read(String jwt) throws JwtWrongFormatException {
      try {
         JWSObject jwsObject = JWSObject.parse(jwt);
         JSONObject jsonPayload = jwsObject.getPayload().toJSONObject();
         return JWTClaimsSet.parse(jsonPayload);
      } catch (java.text.ParseException e) {
         throw new JwtWrongFormatException();
      }
   }

   /**
    * Compares expiry in whole seconds: exp at second 1000 passes when now is 1000 and fails when
    * now is 1001. A token without exp is accepted.
    */
   private void checkJwt(String jwt, String sharedSecret) throws JwtFraudulentException, JwtWrongFormatException,
           JwtTooOldException {
      JWSVerifier verifier = new MACVerifier(sharedSecret);
      JWTClaimsSet claims = read(jwt, verifier);
      jwtExp = claims.getExpirationTime();
      long unixTime = System.currentTimeMillis() / 1000L;
      if (jwtExp != null && jwtExp.getTime() / 1000L < unixTime)
         throw new JwtTooOldException();
   }

   /**
    * Re-parses the token on every call; a missing claim returns null and a non-string claim raises
    * JwtWrongFormatException.
    */
   public String getClaimItem(String item) throws JwtWrongFormatException {
      JWTClaimsSet claims;
      try {
         claims = this.read(this.token);
         lastClaim = claims.getStringClaim(item);
      } catch (java.text.ParseException ex) {
         throw new JwtWrongFormatException();
      }
      return lastClaim;
   }

   public String getClaimInstance() throws JwtWrongFormatException {
      return getClaimItem("iss");
   }

   public void checkToken(String sharedSecret) throws JwtFraudulentException, JwtWrongFormatException, JwtTooOldException {
      this.checkJwt(this.token, sharedSecret);
   }

   /**
    * The expiry is issue time plus 120000 ms, that is 2 minutes.
    */
   public static String buildJwt(String sharedSecret, String issuer) throws JwtWrongFormatException {
      try {
         JWTClaimsSet claims = new JWTClaimsSet();

         claims.setIssuer(issuer);
         claims.setIssueTime(new Date());
         claims.setExpirationTime(new Date(claims.getIssueTime().getTime() + 120000L));

         SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);

         JWSSigner signer = new MACSigner(sharedSecret);

         signedJWT.sign(signer);
         return signedJWT.serialize();
      } catch (JOSEException ex) {
         throw new JwtWrongFormatException();
      }
   }


   /**
    * Same as the issuer-only builder, plus the given qsh as a custom claim.
    */
   public static String buildJwt(String sharedSecret, String issuer, String qsh) throws JwtWrongFormatException {
      try {
         JWTClaimsSet claims = new JWTClaimsSet();

         claims.setIssuer(issuer);
         claims.setIssueTime(new Date());
         claims.setExpirationTime(new Date(claims.getIssueTime().getTime() + 120000L)); // 2 min
         claims.setCustomClaim("qsh", qsh);

         SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);

         JWSSigner signer = new MACSigner(sharedSecret);

         signedJWT.sign(signer);
         return signedJWT.serialize();
      } catch (JOSEException ex) {
         throw new JwtWrongFormatException();
      }
   }

   /**
    * Orders query parameters by name.
    */
   public static Comparator<String[]> ParametersComparator =
           new Comparator<String[]>() {
              @Override
              public int compare(String[] paramVal1, String[] paramVal2) {
                 // Orders by element 0 only, the name, using String.compareTo, so uppercase names
                 // sort before lowercase and pairs with equal names compare as equal.
                 return paramVal1[0].compareTo(paramVal2[0]);
              }
           };

   protected final static char[] hexArray = "0123456789abcdef".toCharArray();

   /**
    * Two lowercase hex digits per byte, high nibble first; the & 0xFF avoids sign extension, so
    * byte -1 gives "ff" and byte 10 gives "0a". An empty array gives "".
    */
   public static String bytesToHex(byte[] bytes) {
      char[] hexChars = new char[bytes.length * 2];
      for (int j = 0; j < bytes.length; j++) {
         int v = bytes[j] & 0xFF;
         hexChars[j * 2] = hexArray[v >>> 4];
         hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
   }

   /**
    * Throws whatever JwtAtlassian.buildQshAtlassian throws for encoding or digest failures.
    */
   public static String buildQsh(String httpMethod, String urlEnd, List<String[]> parameters) throws
           UnsupportedEncodingException, NoSuchAlgorithmException {
      return JwtAtlassian.buildQshAtlassian(httpMethod, urlEnd, parameters);
   }

   /**
    * Issue time is now and expiry is 120000 ms later.
    */
   public static String buildJwtWithQsh(String sharedSecret, String issuer, String httpMethod, String urlEnd, List<String[]>
           parameters) throws JwtWrongFormatException, UnsupportedEncodingException, NoSuchAlgorithmException {
      Date issued = new Date();
      Date expired = new Date(issued.getTime() + 120000L); // 2 min
      return buildJwtWithQsh(sharedSecret, issuer, httpMethod, urlEnd, parameters, issued, expired);
   }


   public static String buildJwtWithQsh(String sharedSecret, String issuer, String httpMethod, String urlEnd, List<String[]>
           parameters, Date issueTime, Date expirationTime) throws JwtWrongFormatException, UnsupportedEncodingException, NoSuchAlgorithmException {
      try {
         JWTClaimsSet claims = new JWTClaimsSet();

         claims.setIssuer(issuer);
         claims.setIssueTime(issueTime);
         claims.setExpirationTime(expirationTime);

         //the query string hash claim. Calculated of the request.method, request.url, and request.params
         //This claim prevents URL tampering
         String qsh = buildQsh(httpMethod, urlEnd, parameters);
         claims.setCustomClaim("qsh", qsh);
         JWSHeader header = new JWSHeader(JWSAlgorithm.HS256);
         // Unlike the two buildJwt methods, this header carries an explicit type.
         header.setType(JOSEObjectType.JWS);

         SignedJWT signedJWT = new SignedJWT(header, claims);
         JWSSigner signer = new MACSigner(sharedSecret);
         signedJWT.sign(signer);
         return signedJWT.serialize();
      } catch (JOSEException ex) {
         throw new JwtWrongFormatException();
      }
   }

}
