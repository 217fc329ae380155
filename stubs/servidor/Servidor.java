/*
 * STAND-IN for the product's content server, which can't be had here. Own code, plain JDK.
 * It serves one folder over HTTP on 127.0.0.1 and the given port. Before serving, it fills in
 * manifesto.json the "sha256" of every entry that names an "arquivo" (modules and the "casca"
 * section) from that file in the folder, and writes manifesto.sig: the manifest bytes signed
 * with the private key that matches Seguranca's public key (ECDSA P-256, SHA-256, Base64).
 *
 *   java stubs/servidor/Servidor.java <pasta> <porta>
 *
 * The files are read from disk at each request, so a file changed after the start is served
 * as it is now (and no longer matches what was signed).
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Servidor {
    private static final String CHAVE_PRIVADA =
        "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQg3Ris1Hs8xwm8PpnVVJINsGeB67RnDkUsyh+OI1VJv+GhRANCAASEagJIwIsvERuz8GZ0RFIZmrfzcwUHZ6dPUP4qxgxKxqXzHAeJNEbx5BtE9pwn26Dy53YrZDA+AgtwvBgXxvec";

    public static void main(String[] args) throws Exception {
        Path pasta = Path.of(args[0]).toAbsolutePath().normalize();
        int porta = Integer.parseInt(args[1]);
        assinar(pasta);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        http.createContext("/", troca -> {
            Path arquivo = pasta.resolve(troca.getRequestURI().getPath().substring(1)).normalize();
            byte[] corpo = arquivo.startsWith(pasta) && Files.isRegularFile(arquivo) ? Files.readAllBytes(arquivo) : null;
            troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
            if (corpo != null) troca.getResponseBody().write(corpo);
            troca.close();
        });
        http.start();
        System.out.println("servindo " + pasta + " em http://127.0.0.1:" + porta);
    }

    static void assinar(Path pasta) throws Exception {
        Path mf = pasta.resolve("manifesto.json");
        String texto = Files.readString(mf)
            .replaceAll("\"sha256\"\\s*:\\s*\"[^\"]*\"\\s*,\\s*|,\\s*\"sha256\"\\s*:\\s*\"[^\"]*\"", "");
        Matcher m = Pattern.compile("\"arquivo\"\\s*:\\s*\"([^\"]*)\"").matcher(texto);
        StringBuilder novo = new StringBuilder();
        while (m.find()) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(pasta.resolve(m.group(1))));
            m.appendReplacement(novo, Matcher.quoteReplacement(m.group() + ", \"sha256\": \"" + HexFormat.of().formatHex(hash) + "\""));
        }
        byte[] bytes = m.appendTail(novo).toString().getBytes("UTF-8");
        Files.write(mf, bytes);
        Signature assinatura = Signature.getInstance("SHA256withECDSA");
        assinatura.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CHAVE_PRIVADA))));
        assinatura.update(bytes);
        Files.writeString(pasta.resolve("manifesto.sig"), Base64.getEncoder().encodeToString(assinatura.sign()));
    }
}
