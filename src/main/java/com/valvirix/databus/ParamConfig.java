/*
 * Loads and holds the program's runtime settings as static fields that the rest of the code reads
 * after reset has run. reset reads the bundled YAML config from the classpath and overlays the
 * user's copy from a per-user folder under the home directory. It then loads the resources and
 * personal settings, icons, temp folder, security providers, key store names, the digest algorithm
 * and the PKIX parameters. The HttpTool factories build clients from these settings and from the
 * login sessions. saveProperties and savePersonalConf write the trees back to the user folder.
 */
package com.valvirix.databus;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.valvirix.commons.http.HttpTool;
import com.valvirix.commons.http.HttpsData;
import com.valvirix.commons.pkcs7.AvDirPKIXBuilderParameters;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.PKIXBuilderParameters;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 *
 * Class that store rutime parameters
 * 
 */
public class ParamConfig {

    static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(ParamConfig.class.getName());
    public static HttpServer serverHttp = null;
    public static java.util.concurrent.ExecutorService threadPoolExecutor = null;
    /**
     * Filled by reset with the text of each element under keyStoreInstance, in file order.
     */
    public static Vector<String> keyStoreInstances = null;

    /**
     * Must be set before getHttpsInstance is called, because that method reads its key store and
     * alias with no null check; loginSessionPROXY plays the same role for getHttpsInstancePROXY.
     */
    public static LoginSession loginSession = null;
    public static LoginSession loginSessionPROXY = null;
    public static String digestAlgorithmName;
    public static String fileConfig;
    public static String filePersonalConf;
    public static JsonNode properties = null;
    public static JsonNode resources = null;
    public static JsonNode personalConf = null;
    /**
     * A single factory backs both mapper for reading and the generators used by the save methods,
     * so files are read and written as YAML.
     */
    private static YAMLFactory yf = new YAMLFactory();
    public static ObjectMapper mapper = null;

    public static Image trayIcon = null;
    public static Image trayIconGreen = null;

    /**
     * After reset, holds the folder that contains the code source of this class (the jar's parent
     * folder), not the jar path itself.
     */
    public static String decodedPath = null;
    public static String tempDir = null;
    public static String userPath = null;
    public static PKIXBuilderParameters documentPKIXBuilderParameters = null;
    public static String dataBusVer;

    public static boolean debugHttpFile = false;
    
    /**
     * Charset name used to URL-decode the cert store path; the config value "cp" replaces the
     * UTF-8 default during reset.
     */
    public static String cp_txt=StandardCharsets.UTF_8.name();

    /**
     * Any exception is logged and swallowed, so the fields set before the failing step keep their
     * new values and the later ones keep their old values.
     */
    public static void reset(String fileConfig) throws Exception {

        try {
            
            ParamConfig.fileConfig = fileConfig;

            String path = ParamConfig.class.getProtectionDomain().getCodeSource().getLocation().getPath();

            // The code source path is URL-encoded (spaces show as %20, for example), so it is
            // decoded before it is used as a file path.
            decodedPath = URLDecoder.decode(path, "UTF-8");

            File f = new File(decodedPath);

            decodedPath = f.getParentFile().getPath();

            userPath = System.getProperty("user.home") + File.separator + "CABRW" + File.separator + "DataBus2" + File.separator;
            File fl = new File(userPath);
            if (!fl.exists()) {
                fl.mkdirs();
            }

            mapper = new ObjectMapper(yf);

            f = new File(userPath + fileConfig);
            // The bundled defaults are the base and the user file is merged over them, so keys
            // missing from the user copy still get default values.
            if (f.exists()) {
                properties = mapper.readTree(f);
                JsonNode pr = mapper.readTree(ParamConfig.class.getResourceAsStream("/" + fileConfig));
                properties = merge(pr, properties);
            } else {
                properties = mapper.readTree(ParamConfig.class.getResourceAsStream("/" + fileConfig));
            }

            log.debug("properties: " + properties);

            // findValue searches the whole tree and takes the first field named fileResources at
            // any depth, not just at the top level.
            resources = mapper.readTree(ParamConfig.class.getResourceAsStream("/" + properties.findValue("fileResources").asText()));
            log.debug("resources: " + resources);

            filePersonalConf = properties.findValue("filePersonalConf").asText();
            f = new File(userPath + filePersonalConf);
            if (f.exists()) {
                try {
                    personalConf = mapper.readTree(f);
                } catch (Exception ex) {
                    log.error("error", ex);
                }
            }
            // personalConf is null here when the user file is absent or could not be parsed on a
            // first call; on a later call a missing file leaves the previous value in place.
            if (personalConf == null) {
                personalConf = mapper.readTree(ParamConfig.class.getResourceAsStream("/" + filePersonalConf));
            }
            log.debug("personalConf: " + personalConf);

            log.debug("decodedPath: " + decodedPath);
            log.debug("userPath: " + userPath);

            // The port is read only for logging here.
            int serverPort = properties.path("settings").path("url").findValue("serverPort").asInt();
            log.debug("serverPort: " + serverPort);

            trayIcon = Toolkit.getDefaultToolkit().getImage(ParamConfig.class.getResource(resources.findValue("trayIconUrl").asText()));
            trayIconGreen = Toolkit.getDefaultToolkit().getImage(ParamConfig.class.getResource(resources.findValue("trayIconGreenUrl").asText()));
            // The resource value is appended to the temp path with no separator added, so any
            // separator must come from the resource value.
            tempDir = System.getProperty("java.io.tmpdir") + resources.path("tempDir").asText();

            addSecurityProvider();

            ParamConfig.keyStoreInstances = new Vector();
            JsonNode aNode = ParamConfig.properties.path("keyStoreInstance");
            for (JsonNode itsi : aNode) {
                ParamConfig.keyStoreInstances.add(itsi.asText());
            }

            // get, unlike path, returns null for a missing key, so the config must define
            // digestAlgorithmName, certStorePath and cp.
            ParamConfig.digestAlgorithmName = ParamConfig.properties.get("digestAlgorithmName").asText();
            log.debug("digestAlgorithmName: " + digestAlgorithmName);

            String p = properties.get("certStorePath").asText();
            URL pth = ParamConfig.class.getResource(p);
            cp_txt=properties.get("cp").asText();
            // certStorePath is looked up on the classpath first; if it is found, its decoded file
            // path is used, otherwise the configured string is passed on unchanged.
            if (pth != null) {
                p = URLDecoder.decode(pth.getPath(),cp_txt);
            }
            ParamConfig.documentPKIXBuilderParameters = (new AvDirPKIXBuilderParameters(p)).get();

            dataBusVer = resources.get("dataBusVer").asText();

            // The flag is only ever set to true when the value is 1; a later reset never clears
            // it.
            JsonNode t = personalConf.get("debugHttpFile");
            if (t != null && t.asInt() == 1) {
                debugHttpFile = true;
            }
            StyleSheet s=loadStyleSheet(ParamConfig.class.getResourceAsStream("/default.css"));
            HTMLEditorKit kit = new HTMLEditorKit();
            // HTMLEditorKit keeps the set style sheet as the default shared by its instances, so
            // this kit only installs default.css for the HTML views.
            kit.setStyleSheet(s);
            
        } catch (Exception ex) {
            log.error("error", ex);
        }
    }

    /**
     * Names of the providers this class registered, so reloadSecurityProvider removes only those
     * and leaves others in place.
     */
    private static Vector<String> nameAddProvider = new Vector<>();
    
    /**
     * Each securityProvider entry is a class name created through its no-arg constructor. It is
     * registered only when no provider of the same name exists, so a repeated run skips names
     * already present.
     */
    private static void addSecurityProvider() throws Exception {
        JsonNode aNode = ParamConfig.properties.path("securityProvider");
        for (JsonNode itp : aNode) {
            String clNm = null;
            try {
                clNm = itp.asText();
                Class cl = Class.forName(clNm);
                Constructor constructor = cl.getConstructor();
                Provider p = (Provider) constructor.newInstance();
                String pNm = p.getName();
                if (Security.getProvider(pNm) == null) {
                    Security.addProvider(p);
                    nameAddProvider.add(pNm);
                    log.debug("add security provider: " + pNm);
                }
            } catch (Exception ex) {
                log.error("Can't init security_provider: " + clNm, ex);

                String err = "";
                try {
                    // Digs the root message out of an InvocationTargetException wrapping a
                    // PrivilegedActionException; if the chain has any other shape, the failed cast
                    // leaves err empty.
                    err = ((PrivilegedActionException) ((InvocationTargetException) ex).getTargetException().getCause()).getException().getMessage();
                } catch (Exception e) {
                }

                // The extra Russian note, about paths with national characters, is added only when
                // the install folder path contains a Cyrillic letter.
                int ret = JOptionPane.showOptionDialog(null,
                        "Can't init security_provider: " + clNm + "\n"
                        + err
                        + (ParamConfig.decodedPath.matches(".*[а-яА-Я]+.*") ? ("\n\nВ связи с ограничениями программного обеспечения «Avest»\n"
                        + "работа ПО «Шина данных 2» невозможна при установке в папку,\n"
                        + "пути к которой содержат национальные символы.") : ""),
                        "Ошибка инициализации провайдера - " + resources.get("trayTitle").asText(),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        new Object[]{"Выйти", "Продолжить"},
                        "Выйти");
                // Index 0 is the first option, "Выйти" (exit); choosing "Продолжить" or closing
                // the dialog (which returns -1) goes on to the next provider.
                if (ret == 0) {
                    DataBus.exit();
                }
            }
        }
    }
    
    /**
     * Unregisters the providers added earlier, then registers them again from the current
     * properties.
     */
    public static void reloadSecurityProvider() throws Exception {
        for (int i=0; i<nameAddProvider.size(); i++) {
            Security.removeProvider(nameAddProvider.elementAt(i));
        }
        nameAddProvider = new Vector<>();
        addSecurityProvider();
    }

    /**
     * Recursively merges updateNode into mainNode and returns mainNode, which is modified in
     * place. Arrays merge index by index, and extra update elements are appended. Objects merge
     * key by key. Other values are replaced, in an object node or in an array.
     */
    public static JsonNode merge(JsonNode mainNode, JsonNode updateNode) {
        // Only field names are iterated, so an array or scalar updateNode at the top level changes
        // nothing.
        Iterator<String> fieldNames = updateNode.fieldNames();
        while (fieldNames.hasNext()) {
            String updatedFieldName = fieldNames.next();
            JsonNode valueToBeUpdated = mainNode.get(updatedFieldName);
            JsonNode updatedValue = updateNode.get(updatedFieldName);
            if (valueToBeUpdated != null && valueToBeUpdated.isArray() && updatedValue.isArray()) {
                for (int i = 0; i < updatedValue.size(); i++) {
                    JsonNode updatedChildNode = updatedValue.get(i);
                    // If the main array is shorter, the update element is appended first, so index
                    // i exists on the next line. For example, main [1,2] with update [5,6,7] gives
                    // [5,6,7].
                    if (valueToBeUpdated.size() <= i) {
                        ((ArrayNode) valueToBeUpdated).add(updatedChildNode);
                    }
                    JsonNode childNodeToBeUpdated = valueToBeUpdated.get(i);
                    if (childNodeToBeUpdated.isValueNode()) {
                        ((ArrayNode) valueToBeUpdated).set(i, updatedChildNode);
                    } else {
                        // A container child is merged key by key. An appended container is merged
                        // with itself, which leaves it unchanged.
                        merge(childNodeToBeUpdated, updatedChildNode);
                    }
                }
            } else if (valueToBeUpdated != null && valueToBeUpdated.isObject()) {
                // For example, main {a:{x:1,y:2}} with update {a:{y:3}} gives {a:{x:1,y:3}}; if
                // the update value is a scalar or an array, it has no field names and the main
                // object stays as it was.
                merge(valueToBeUpdated, updatedValue);
            } else {
                // Covers new keys and type mismatches, such as an array over a scalar; the update
                // value replaces the main one.
                if (mainNode instanceof ObjectNode) {
                    ((ObjectNode) mainNode).replace(updatedFieldName, updatedValue);
                }
            }
        }
        return mainNode;
    }

    public static StyleSheet loadStyleSheet(InputStream is) throws IOException {
        StyleSheet s = new StyleSheet();
        // The reader uses the platform default charset; closing it also closes the passed stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        s.loadRules(br, null);
        br.close();
        return s;
    }
    
    /**
     * Each call builds a new client from the proxy settings, the PKIX parameters and the login
     * session's key. Here a missing proxy ip becomes an empty string, while the other two
     * factories pass null.
     */
    public static synchronized HttpTool getHttpsInstance() throws Exception {
        
        JsonNode proxy=properties.path("settings").path("proxy");
        HttpTool htool=new HttpTool(proxy.path("user").asText(null), proxy.path("password").asText(null), proxy.path("ip").asText(), proxy.path("port").asInt(), null, null);
        htool.setBuilderParams(documentPKIXBuilderParameters);
        htool.setKeyStore(loginSession.keyStore.getKeyStore(loginSession.aliasName), loginSession.aliasName, loginSession.keyStore.pass);
  
        JsonNode ct=properties.path("settings").path("common").get("httpConnectTimeout");
        // The connect timeout is applied only when httpConnectTimeout is present, and is given in
        // seconds.
        if (ct!=null) htool.setConnectionTimeoutSecond(ct.asInt());
        
        return htool;
    }

    public static synchronized HttpTool getHttpsInstancePROXY() throws Exception {
        JsonNode proxy=properties.path("settings").path("proxy");
        HttpTool htool=new HttpTool(proxy.path("user").asText(null), proxy.path("password").asText(null), proxy.path("ip").asText(null), proxy.path("port").asInt(), null, null);
        htool.setBuilderParams(documentPKIXBuilderParameters);
        htool.setKeyStore(loginSessionPROXY.keyStore.getKeyStore(loginSessionPROXY.aliasName), loginSessionPROXY.aliasName, loginSessionPROXY.keyStore.pass);
        
        JsonNode ct=properties.path("settings").path("common").get("httpConnectTimeout");
        if (ct!=null) htool.setConnectionTimeoutSecond(ct.asInt());
        
        return htool;
    }

    /**
     * Sets no client key and no PKIX parameters, so it needs no login session.
     */
    public static synchronized HttpTool getHttpsInstanceUpdate() throws Exception {
        
        JsonNode proxy=properties.path("settings").path("proxy");
        HttpTool htool=new HttpTool(proxy.path("user").asText(null), proxy.path("password").asText(null), proxy.path("ip").asText(null), proxy.path("port").asInt(), null, null);
        
        JsonNode ct=properties.path("settings").path("common").get("httpConnectTimeout");
        if (ct!=null) htool.setConnectionTimeoutSecond(ct.asInt());
        
        return htool;
    }

    public static synchronized JsonNode checkUpdate(HttpTool https) throws Exception {
        // The check-update URL comes from resources, and the reply is parsed with the same
        // YAML-backed mapper.
        HttpsData hd=https.post(resources.get("checkUpdate").asText());
        JsonNode ret=mapper.readTree(hd.responseContent);
        return ret;
    }

    /**
     * Checks that the local HTTP server accepts connections; it returns false when the server was
     * never created or a TCP connect to its bound address fails within 3000 ms.
     */
    public static boolean pingHost() {
        try (Socket socket = new Socket()) {
            if (serverHttp == null) {
                return false;
            }
            InetSocketAddress ia = serverHttp.getAddress();
            socket.connect(new InetSocketAddress(ia.getHostName(), ia.getPort()), 3000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    public static void saveProperties() throws Exception {
        // Writes the whole merged tree, defaults included, over the user's file, so later loads of
        // that file carry every key.
        try (FileOutputStream fos=new FileOutputStream(userPath + fileConfig); JsonGenerator g=yf.createGenerator(fos)) {
            g.writeObject(properties);
        }
    }
    
    public static void savePersonalConf() throws Exception {
        try (FileOutputStream fos=new FileOutputStream(userPath + filePersonalConf); JsonGenerator g=yf.createGenerator(fos)) {
            g.writeObject(personalConf);
        }
    }
}
