package com.ixleria.ldms.stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (replacement API server): the in-memory data, loaded by Gson from data.json. Localised
 * texts are maps from language (ka, en, ru) to text.
 */
public class Data {
    static final String[] LANGS = {"ka", "en", "ru"};
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    String apiKey;
    Map<String, String> contact;
    Map<String, Map<String, String>> texts;
    List<Item> groups, issuers, labels, interests, serviceTypes;
    List<String> avatars;
    List<News> news;
    Map<String, Page> pages;
    List<Doc> documents;
    List<User> users;
    List<Comment> comments;

    /** A keyed, localised entry: document type, issuer (with its types), label, interest, service type. */
    static class Item {
        String key;
        Map<String, String> name;
        List<String> groups = new ArrayList<>();
    }

    static class News {
        String date;
        Map<String, String> title, text;
    }

    static class Page {
        String changed;
        Map<String, String> title, body;
    }

    static class Doc {
        String id, group, issuer, kind, number, regCode, signingDate, actuateDate, expirationDate;
        Map<String, String> title;
        List<String> amends = new ArrayList<>();
        List<Pub> publications;
    }

    /** A publication; without parts it takes the previous one's parts, with amend's texts replaced. */
    static class Pub {
        String id, date;
        boolean paid, pdf;
        List<Part> parts;
        Map<String, Map<String, String>> amend = new HashMap<>();
        List<Enclosure> enclosures = new ArrayList<>();
        List<Issue> resolved = new ArrayList<>();
    }

    static class Part {
        String id;
        Map<String, String> title, text;
        List<Part> children = new ArrayList<>();
    }

    static class Enclosure {
        String name;
        Map<String, String> description;
    }

    static class Issue {
        String date;
        Map<String, String> text;
    }

    static class User {
        String id, name, password, fullName, mail, interest, avatar;
        List<String> labels = new ArrayList<>();
        Map<String, String> favorites = new LinkedHashMap<>();
        List<Payment> payments = new ArrayList<>();
        transient List<String> devTokens = new ArrayList<>();
    }

    static class Payment {
        String type, status, payDate, expirationDate, document;
    }

    static class Comment {
        String id, doc, part, partTitle, user, date, text;
        List<String> rating = new ArrayList<>();
    }

    static Data load(Path file) throws IOException {
        Data data = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
        for (Doc doc : data.documents) {
            List<Part> previous = null;
            for (Pub pub : doc.publications) {
                pub.parts = pub.parts != null ? pub.parts : amended(previous, pub.amend);
                previous = pub.parts;
            }
        }
        return data;
    }

    private static List<Part> amended(List<Part> parts, Map<String, Map<String, String>> amend) {
        List<Part> copy = new ArrayList<>();
        for (Part part : parts) {
            Part p = new Part();
            p.id = part.id;
            p.title = part.title;
            p.text = amend.containsKey(part.id) ? amend.get(part.id) : part.text;
            p.children = amended(part.children, amend);
            copy.add(p);
        }
        return copy;
    }

    /** The text in lang, else in the first language that has one. */
    static String tr(Map<String, String> text, String lang) {
        if (text == null) {
            return null;
        }
        if (text.containsKey(lang)) {
            return text.get(lang);
        }
        for (String l : LANGS) {
            if (text.containsKey(l)) {
                return text.get(l);
            }
        }
        return null;
    }

    String text(String key, String lang) {
        return tr(texts.get(key), lang);
    }

    /** The language a document is given in: lang when it has it, else its first language. */
    static String docLang(Doc doc, String lang) {
        if (doc.title.containsKey(lang)) {
            return lang;
        }
        for (String l : LANGS) {
            if (doc.title.containsKey(l)) {
                return l;
            }
        }
        return lang;
    }

    static LocalDate day(String text) {
        return text == null || text.isEmpty() ? null : LocalDate.parse(text, DAY);
    }

    /** active, inactive (not yet in force) or expired, from the dates and today. */
    static String state(Doc doc) {
        LocalDate today = LocalDate.now();
        LocalDate actuate = day(doc.actuateDate), expiration = day(doc.expirationDate);
        if (actuate != null && actuate.isAfter(today)) {
            return "inactive";
        }
        return expiration != null && !expiration.isAfter(today) ? "expired" : "active";
    }

    /** Date of the latest publication. */
    static LocalDate published(Doc doc) {
        return day(doc.publications.get(doc.publications.size() - 1).date);
    }

    Item item(List<Item> items, String key) {
        for (Item item : items) {
            if (item.key.equals(key)) {
                return item;
            }
        }
        return null;
    }

    Doc doc(String id) {
        for (Doc doc : documents) {
            if (doc.id.equals(id)) {
                return doc;
            }
        }
        return null;
    }

    static Pub pub(Doc doc, String id) {
        for (Pub pub : doc.publications) {
            if (pub.id.equals(id)) {
                return pub;
            }
        }
        return null;
    }

    User user(String id) {
        for (User user : users) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    Comment comment(String id) {
        for (Comment comment : comments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    /** All parts of a publication, tree order. */
    static List<Part> flat(List<Part> parts, List<Part> into) {
        for (Part part : parts) {
            into.add(part);
            flat(part.children, into);
        }
        return into;
    }

    /**
     * Whether the user may read a paid publication of doc: a paid (status "1"), unexpired
     * service that is either a period subscription or ONE_DOC for this document. The server
     * records no purchase itself.
     */
    static boolean entitled(User user, Doc doc) {
        if (user == null) {
            return false;
        }
        for (Payment p : user.payments) {
            LocalDate end = day(p.expirationDate);
            if ("1".equals(p.status) && (end == null || !end.isBefore(LocalDate.now()))
                    && (!"ONE_DOC".equals(p.type) || doc.id.equals(p.document))) {
                return true;
            }
        }
        return false;
    }
}
