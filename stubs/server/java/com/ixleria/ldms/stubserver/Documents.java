package com.ixleria.ldms.stubserver;

import com.ixleria.ldms.stubserver.Data.Doc;
import com.ixleria.ldms.stubserver.Data.Part;
import com.ixleria.ldms.stubserver.Data.Pub;
import com.ixleria.ldms.stubserver.Data.User;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.ixleria.ldms.stubserver.ApiServer.m;

/**
 * Stand-in (replacement API server): builds the document answers from the data: the document with
 * its relations, structure, content HTML, PDF, back references and explanations, and the search.
 */
class Documents {
    private static final Pattern LINK = Pattern.compile("document://(\\w+)(?:#([\\w.-]+))?");
    private static final int PAGE_SIZE = 5;

    private final ApiServer server;
    private final Data data;

    Documents(ApiServer server) {
        this.server = server;
        this.data = server.data;
    }

    private Map<String, Object> href(String path) {
        return server.href(path);
    }

    String typeName(Doc doc, String lang) {
        return Data.tr(data.item(data.groups, doc.group).name, lang);
    }

    String issuerName(Doc doc, String lang) {
        return Data.tr(data.item(data.issuers, doc.issuer).name, lang);
    }

    /** The fields home and search lists show. */
    Map<String, Object> summary(Doc doc, String lang) {
        String dl = Data.docLang(doc, lang);
        return m("id", doc.id, "title", Data.tr(doc.title, dl), "type", typeName(doc, dl), "issuer", issuerName(doc, dl),
                "number", doc.number, "signingDate", doc.signingDate, "state", Data.state(doc));
    }

    Map<String, Object> document(Doc doc, Pub loaded, String lang) {
        String dl = Data.docLang(doc, lang);
        String path = "document/" + doc.id;
        List<Object> publications = new ArrayList<>();
        for (Pub pub : doc.publications) {
            String pubPath = path + "/" + pub.id + "/";
            List<Object> enclosures = new ArrayList<>(), issues = new ArrayList<>(), parts = new ArrayList<>();
            for (int i = 0; i < pub.enclosures.size(); i++) {
                enclosures.add(m("href", server.baseUrl() + pubPath + "enclosure/" + i, "name", pub.enclosures.get(i).name,
                        "description", Data.tr(pub.enclosures.get(i).description, dl)));
            }
            for (Data.Issue issue : pub.resolved) {
                issues.add(m("description", Data.tr(issue.text, dl), "date", issue.date));
            }
            for (Part part : Data.flat(pub.parts, new ArrayList<Part>())) {
                parts.add(m("key", part.id, "value", Data.tr(part.title, dl)));
            }
            publications.add(m("id", pub.id, "date", pub.date, "self", href(path + "?publication=" + pub.id),
                    "content", href(pubPath + "content"), "pdf", pub.pdf ? href(pubPath + "pdf") : null,
                    "structure", pub.parts.isEmpty() ? null : href(pubPath + "structure"),
                    "share", m("href", server.siteUrl() + "/document/view/" + doc.id + "?publication=" + pub.id),
                    "enclosures", enclosures, "resolvedIssues", issues, "parts", parts));
        }
        List<Object> changers = new ArrayList<>();
        for (Doc changer : sorted(data.documents, "signingDate_asc", dl)) {
            if (changer.amends.contains(doc.id)) {
                changers.add(m("title", Data.tr(changer.title, Data.docLang(changer, lang)), "signingDate", changer.signingDate,
                        "publishDate", changer.publications.get(0).date, "documentNumber", changer.number,
                        "self", href("document/" + changer.id)));
            }
        }
        List<Object> statistics = new ArrayList<>();
        for (Part part : Data.flat(loaded.parts, new ArrayList<Part>())) {
            int comments = 0;
            for (Data.Comment c : data.comments) {
                comments += c.doc.equals(doc.id) && c.part.equals(part.id) ? 1 : 0;
            }
            String query = "?part_id=" + part.id;
            statistics.add(m("partId", part.id, "comments", m("count", comments, "href", server.baseUrl() + "comments/" + doc.id + query),
                    "backReferences", m("count", references(doc, part.id, false).size(), "href", server.baseUrl() + path + "/references" + query),
                    "explanations", m("count", references(doc, part.id, true).size(), "href", server.baseUrl() + path + "/explanations" + query)));
        }
        Map<String, Object> relations = m("publications", publications, "changers", changers,
                "backReferences", href(path + "/references"), "explanations", href(path + "/explanations"),
                "comments", href("comments/" + doc.id), "partStatistics", statistics);
        Map<String, Object> result = summary(doc, lang);
        result.putAll(m("actuateDate", doc.actuateDate, "expirationDate", doc.expirationDate,
                "publishingSourceInfo", String.format(data.text("source", dl), doc.publications.get(0).date),
                "govRegistrationNumber", doc.regCode, "loadedPublicationID", loaded.id, "relations", relations));
        return result;
    }

    /** Documents of the other kind group linking to doc (or to its part), with the linking parts. */
    Map<Doc, List<String>> references(Doc doc, String partId, boolean explanations) {
        Map<Doc, List<String>> found = new LinkedHashMap<>();
        for (Doc other : data.documents) {
            if (other == doc || "informative".equals(other.kind) != explanations) {
                continue;
            }
            Pub current = other.publications.get(other.publications.size() - 1);
            for (Part part : Data.flat(current.parts, new ArrayList<Part>())) {
                Matcher matcher = LINK.matcher(String.valueOf(Data.tr(part.text, "ka")));
                while (matcher.find()) {
                    if (matcher.group(1).equals(doc.id) && (partId == null || partId.equals(matcher.group(2)))) {
                        if (!found.containsKey(other)) {
                            found.put(other, new ArrayList<String>());
                        }
                        found.get(other).add(part.id);
                    }
                }
            }
        }
        return found;
    }

    List<Object> referenceList(Doc doc, String partId, boolean explanations, String lang) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Doc, List<String>> entry : references(doc, partId, explanations).entrySet()) {
            Doc other = entry.getKey();
            List<Object> links = new ArrayList<>();
            for (String part : entry.getValue()) {
                links.add(href("document/" + other.id + "#" + part));
            }
            String dl = Data.docLang(other, lang);
            list.add(m("title", Data.tr(other.title, dl), "group", typeName(other, dl), "links", links, "self", href("document/" + other.id)));
        }
        return list;
    }

    Map<String, Object> structure(Doc doc, Pub pub, String lang) {
        String dl = Data.docLang(doc, lang);
        return m("partId", doc.id, "title", Data.tr(doc.title, dl), "children", nodes(pub.parts, dl));
    }

    private List<Object> nodes(List<Part> parts, String lang) {
        List<Object> nodes = new ArrayList<>();
        for (Part part : parts) {
            nodes.add(m("partId", part.id, "title", Data.tr(part.title, lang), "children", nodes(part.children, lang)));
        }
        return nodes;
    }

    /**
     * The publication text with the page script the app drives (window.API) and per-part links
     * comment://, reference://, explanation://; document:// links come from the texts. A paid
     * publication the user may not read gives its first part only.
     */
    String content(Doc doc, Pub pub, String lang, boolean preview) {
        String dl = Data.docLang(doc, lang);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><style>body{font-family:sans-serif;margin:8px}"
                + ".st a{margin-right:14px;font-size:small;text-decoration:none}.st a.z{display:none}.hl{background:#ffe9a8}</style>"
                + "<script>\nfunction put(id,k,v){var e=document.getElementById(k+'-'+id);if(!e||v===undefined||v===null)return;"
                + "e.lastChild.textContent=' '+v;e.className=(k=='comments'||v>0)?'':'z';}\n"
                + "window.API={setPartStatistics:function(s,t,cb){for(var id in s){var x=s[id];put(id,'comments',x.comments);"
                + "put(id,'references',x.references);put(id,'explanations',x.explanations);}"
                + "var first=document.querySelector('.part');if(cb)cb(JSON.stringify({partId:first?first.id:null,title:first?t[first.id]:null}));},\n"
                + "updatePartStatistics:function(id,x){put(id,'comments',x.comments);put(id,'references',x.references);put(id,'explanations',x.explanations);},\n"
                + "scrollTo:function(id){var e=document.getElementById(id);if(!e)return;e.scrollIntoView();"
                + "var o=document.querySelector('.hl');if(o)o.className='part';e.className='part hl';},\n"
                + "setOnResizeListener:function(f,s){var h=document.body.scrollHeight;setInterval(function(){var n=document.body.scrollHeight;"
                + "if(n!=h){h=n;f();}},300);window.onresize=function(){f();};if(s)s();}};\n</script></head><body><h2>");
        html.append(Data.tr(doc.title, dl)).append("</h2><p><i>").append(typeName(doc, dl)).append(", ").append(issuerName(doc, dl))
                .append(", ").append(doc.number).append(", ").append(pub.date).append("</i></p>");
        parts(html, preview ? pub.parts.subList(0, 1) : pub.parts, dl);
        if (preview) {
            html.append("<p><b>").append(data.text("paidNotice", lang)).append("</b></p>");
        }
        return ApiServer.ascii(html.append("</body></html>").toString(), true);
    }

    private void parts(StringBuilder html, List<Part> parts, String lang) {
        for (Part part : parts) {
            html.append("<div class=\"part\" id=\"").append(part.id).append("\"><h3>").append(Data.tr(part.title, lang)).append("</h3>");
            if (part.text != null) {
                html.append("<p>").append(Data.tr(part.text, lang)).append("</p>");
            }
            html.append("<div class=\"st\"><a id=\"comments-").append(part.id).append("\" href=\"comment://").append(part.id)
                    .append("\">&#128172;<span></span></a><a class=\"z\" id=\"references-").append(part.id).append("\" href=\"reference://")
                    .append(part.id).append("\">&#8617;<span></span></a><a class=\"z\" id=\"explanations-").append(part.id)
                    .append("\" href=\"explanation://").append(part.id).append("\">&#8505;<span></span></a></div>");
            parts(html, part.children, lang);
            html.append("</div>");
        }
    }

    /** A one-page PDF naming the document (ASCII text; Latin titles where the data has them). */
    byte[] pdf(Doc doc, String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL (" + pdfText(Data.tr(doc.title, "en")) + ") Tj T*");
        text.append(" (No. ").append(doc.number).append(", ").append(doc.signingDate).append(") Tj T*");
        for (String line : lines) {
            text.append(" (").append(pdfText(line)).append(") Tj T*");
        }
        String stream = text.append(" ET").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^ -~]|[()\\\\]", "");
    }

    List<Doc> sorted(List<Doc> docs, String sort, final String lang) {
        List<Doc> list = new ArrayList<>(docs);
        final String by = sort == null ? "signingDate_desc" : sort;
        Comparator<Doc> comparator = new Comparator<Doc>() {
            @Override
            public int compare(Doc a, Doc b) {
                if (by.startsWith("typeName")) {
                    return typeName(a, lang).compareTo(typeName(b, lang));
                } else if (by.startsWith("issuerName")) {
                    return issuerName(a, lang).compareTo(issuerName(b, lang));
                }
                return Data.day(a.signingDate).compareTo(Data.day(b.signingDate));
            }
        };
        Collections.sort(list, by.endsWith("_desc") ? Collections.reverseOrder(comparator) : comparator);
        return list;
    }

    /** documents-search: filters, sort, paging (limit, page) with a next href, highlights. */
    Map<String, Object> search(Map<String, String> q, String lang, User user) {
        List<String> words = new ArrayList<>();
        for (String word : q.getOrDefault("query", "").toLowerCase().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        String target = q.getOrDefault("query_target", "all");
        List<Doc> hits = new ArrayList<>();
        for (Doc doc : data.documents) {
            String dl = Data.docLang(doc, lang);
            String title = Data.tr(doc.title, dl).toLowerCase(), text = plain(doc, dl, user).toLowerCase();
            boolean match = true;
            for (String word : words) {
                match &= (!target.equals("text") && title.contains(word)) || (!target.equals("title") && text.contains(word));
            }
            String issuer = q.getOrDefault("issuer", "").toLowerCase();
            boolean issued = issuer.isEmpty();
            for (String name : data.item(data.issuers, doc.issuer).name.values()) {
                issued |= name.toLowerCase().contains(issuer.trim());
            }
            match &= issued;
            match &= empty(q.get("group")) || doc.group.equals(q.get("group"));
            match &= !"main".equals(q.get("type")) || doc.amends.isEmpty();
            match &= within(Data.day(doc.signingDate), q.get("signing_date_from"), q.get("signing_date_to"));
            boolean published = false;
            for (Pub pub : doc.publications) {
                published |= within(Data.day(pub.date), q.get("publishing_date_from"), q.get("publishing_date_to"));
            }
            match &= published && contains(doc.number, q.get("number")) && contains(doc.regCode, q.get("registration_code"));
            String status = q.get("status");
            match &= empty(status) || Data.state(doc).equals("toBeActivated".equals(status) ? "inactive" : status);
            match &= empty(q.get("additional_status")) || doc.kind.equals(q.get("additional_status"));
            if (match) {
                hits.add(doc);
            }
        }
        hits = sorted(hits, empty(q.get("sort")) ? null : q.get("sort"), lang);
        int limit = empty(q.get("limit")) ? PAGE_SIZE : Math.max(1, Integer.parseInt(q.get("limit")));
        int page = empty(q.get("page")) ? 1 : Math.max(1, Integer.parseInt(q.get("page")));
        List<Object> rows = new ArrayList<>();
        for (Doc doc : hits.subList(Math.min(hits.size(), (page - 1) * limit), Math.min(hits.size(), page * limit))) {
            String dl = Data.docLang(doc, lang);
            Map<String, Object> row = summary(doc, lang);
            row.put("title", bold(Data.tr(doc.title, dl), words));
            List<String> highlight = new ArrayList<>();
            String text = plain(doc, dl, user);
            for (String word : words) {
                int at = text.toLowerCase().indexOf(word);
                if (at >= 0 && !target.equals("title") && highlight.size() < 3) {
                    highlight.add("&#8230;" + bold(text.substring(Math.max(0, at - 40), Math.min(text.length(), at + word.length() + 40)), words) + "&#8230;");
                }
            }
            row.put("highlight", highlight);
            rows.add(row);
        }
        Map<String, Object> pagination = m("self", href(pageQuery(q, page)),
                "next", page * limit < hits.size() ? href(pageQuery(q, page + 1)) : null,
                "prev", page > 1 ? href(pageQuery(q, page - 1)) : null);
        return ApiServer.envelope(m("totalCount", String.valueOf(hits.size()), "documents", rows), null, pagination);
    }

    private String pageQuery(Map<String, String> q, int page) {
        Map<String, String> params = new LinkedHashMap<>(q);
        params.put("page", String.valueOf(page));
        StringBuilder query = new StringBuilder("documents-search");
        for (Map.Entry<String, String> e : params.entrySet()) {
            query.append(query.indexOf("?") < 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append("=").append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return query.toString();
    }

    /** Titles and texts, without tags, of the newest publication the user may read. */
    private String plain(Doc doc, String lang, User user) {
        Pub pub = doc.publications.get(0);
        for (Pub p : doc.publications) {
            pub = !p.paid || Data.entitled(user, doc) ? p : pub;
        }
        StringBuilder text = new StringBuilder();
        for (Part part : Data.flat(pub.parts, new ArrayList<Part>())) {
            text.append(Data.tr(part.title, lang)).append(". ").append(part.text == null ? "" : Data.tr(part.text, lang)).append(" ");
        }
        return text.toString().replaceAll("<[^>]*>", "");
    }

    private static String bold(String text, List<String> words) {
        StringBuilder any = new StringBuilder();
        for (String word : words) {
            any.append(any.length() > 0 ? "|" : "").append(Pattern.quote(word));
        }
        return words.isEmpty() ? text : Pattern.compile(any.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text).replaceAll("<b>$0</b>");
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static boolean within(LocalDate day, String from, String to) {
        return (empty(from) || !day.isBefore(Data.day(from.trim()))) && (empty(to) || !day.isAfter(Data.day(to.trim())));
    }

    private static boolean contains(String value, String part) {
        return empty(part) || value.toLowerCase().contains(part.trim().toLowerCase());
    }
}
