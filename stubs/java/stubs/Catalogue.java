// Stands in for the vendor's model catalogue: reads catalogue.json (models, keyword bytes, service
// actions and packets) and the data XML each model names, both from stubs/data on the class path.
// Shared by the API stand-in and the printer stand-in.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Catalogue {
    private Catalogue() {
    }

    /** One catalogue entry. */
    static final class Model {
        final String name;
        final String profileId;
        /** The data XML text exactly as stored. */
        final String xml;
        /** Its root element, data. */
        final Element data;
        final List<String> aliases = new ArrayList<>();
        final int[] keyword;
        /** Action objects as stored, including their packets. */
        final JSONArray actions;

        Model(JSONObject entry) throws Exception {
            name = entry.getString("model");
            profileId = entry.getString("profile_id");
            xml = new String(resource(entry.getString("xml")), StandardCharsets.UTF_8);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            data = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
            Element aliasList = child(data, "aliases");
            if (aliasList != null) {
                for (Element alias : children(aliasList)) aliases.add(alias.getTextContent().trim());
            }
            JSONArray bytes = entry.getJSONArray("keyword");
            keyword = new int[bytes.length()];
            for (int i = 0; i < keyword.length; i++) keyword[i] = bytes.getInt(i);
            actions = entry.getJSONArray("actions");
        }

        /** The item element (service, memory, serial, waste, information, status) of any device. */
        Element item(String tag) {
            Element devices = child(data, "devices");
            if (devices == null) return null;
            for (Element device : children(devices)) {
                Element found = child(device, tag);
                if (found != null) return found;
            }
            return null;
        }

        long serviceValue(String tag) {
            return numbers(child(item("service"), tag).getTextContent())[0];
        }

        int[] factory() {
            long[] values = numbers(child(item("service"), "factory").getTextContent());
            return new int[]{(int) values[0], (int) values[1]};
        }

        JSONObject action(String id) {
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action != null && id.equals(action.optString("id"))) return action;
            }
            return null;
        }

        boolean matches(String requested) {
            String key = normalizeModelName(requested);
            if (key.isEmpty()) return false;
            if (key.equals(normalizeModelName(name))) return true;
            for (String alias : aliases) {
                if (key.equals(normalizeModelName(alias))) return true;
            }
            return false;
        }
    }

    private static List<Model> models;

    static synchronized List<Model> models() {
        if (models == null) {
            try {
                JSONObject root = new JSONObject(new String(resource("catalogue.json"), StandardCharsets.UTF_8));
                JSONArray entries = root.getJSONArray("models");
                List<Model> loaded = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) loaded.add(new Model(entries.getJSONObject(i)));
                models = Collections.unmodifiableList(loaded);
            } catch (Exception e) {
                throw new IllegalStateException("catalogue unreadable", e);
            }
        }
        return models;
    }

    /** The entry whose model or alias matches, compared the way the app compares model names. */
    static Model find(String requested) {
        if (requested == null) return null;
        for (Model model : models()) {
            if (model.matches(requested)) return model;
        }
        return null;
    }

    /** Same rule as the app: drop a leading EPSON / STYLUS and a trailing SERIES, then keep A-Z, 0-9, +. */
    static String normalizeModelName(String model) {
        String value = model.trim()
                .replaceFirst("(?i)^EPSON\\s+", "")
                .replaceFirst("(?i)^STYLUS\\s+", "")
                .replaceFirst("(?i)\\s+SERIES$", "");
        value = Normalizer.normalize(value, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT);
        return value.replaceAll("[^A-Z0-9+]", "");
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream input = Catalogue.class.getResourceAsStream("/" + name)) {
            if (input == null) throw new IOException("missing stub data " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }

    static Element child(Element parent, String tag) {
        if (parent == null) return null;
        for (Element element : children(parent)) {
            if (element.getTagName().equals(tag)) return element;
        }
        return null;
    }

    static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) list.add((Element) node);
        }
        return list;
    }

    /** Whitespace-separated decimal or 0x-hex numbers. */
    static long[] numbers(String text) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return new long[0];
        String[] tokens = trimmed.split("\\s+");
        long[] values = new long[tokens.length];
        for (int i = 0; i < tokens.length; i++) values[i] = Long.decode(tokens[i]);
        return values;
    }

    static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
