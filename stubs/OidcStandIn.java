/*
 * Stand-in for an OIDC provider (a sign-in service, not rebuilt here): it serves the discovery
 * document, its JWKS and a token endpoint that hands any caller an RS256 access token signed with
 * a key it makes at start. Run: java -cp "target/lib/*" stubs/OidcStandIn.java [port, default 8180]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;

import io.smallrye.jwt.build.Jwt;

public class OidcStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
        String issuer = "http://localhost:" + port + "/oidc";
        RsaJsonWebKey key = RsaJwkGenerator.generateJwk(2048);
        key.setKeyId("stand-in");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/oidc/.well-known/openid-configuration", exchange -> send(exchange, "{\"issuer\":\"" + issuer
                + "\",\"jwks_uri\":\"" + issuer + "/jwks\",\"token_endpoint\":\"" + issuer + "/token\"}"));
        server.createContext("/oidc/jwks", exchange -> send(exchange,
                new JsonWebKeySet(key).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));
        server.createContext("/oidc/token", exchange -> send(exchange, "{\"access_token\":\"" + Jwt.issuer(issuer).subject("alice")
                .expiresIn(600).jws().keyId(key.getKeyId()).sign(key.getPrivateKey()) + "\",\"token_type\":\"Bearer\",\"expires_in\":600}"));
        server.start();
    }

    static void send(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
