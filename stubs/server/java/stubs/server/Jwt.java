/*
 * Stand-in for the provider's back end: the session tokens it issues. Sessions are JWTs signed
 * with HS256 (HMAC-SHA256 through javax.crypto) under the secret in the data's server.json, and
 * carry the claims sub (user id), jti (session id), iat and exp (epoch seconds) that the app's
 * TokenRenewal reads.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Jwt {
    private static final Base64.Encoder ENC = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DEC = Base64.getUrlDecoder();
    private static final String HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";

    private Jwt() {}

    /** header.payload.signature, each part base64url without padding. */
    static String sign(JsonObject claims, String secret) {
        String head = ENC.encodeToString(HEADER.getBytes(StandardCharsets.UTF_8));
        String body = ENC.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        String signed = head + "." + body;
        return signed + "." + ENC.encodeToString(hmac(signed, secret));
    }

    /**
     * The claims of a token whose signature checks out under [secret] and whose header names
     * HS256; null for anything else. Expiry is left to the caller, which answers it differently.
     */
    static JsonObject verify(String token, String secret) {
        try {
            String[] parts = token.split("\\.", -1);
            if (parts.length != 3) return null;
            JsonObject head = JsonParser.parseString(
                    new String(DEC.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!head.has("alg") || !"HS256".equals(head.get("alg").getAsString())) return null;
            byte[] want = hmac(parts[0] + "." + parts[1], secret);
            if (!MessageDigest.isEqual(want, DEC.decode(parts[2]))) return null;
            return JsonParser.parseString(
                    new String(DEC.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) { // bad base64, bad JSON, not an object
            return null;
        }
    }

    private static byte[] hmac(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
