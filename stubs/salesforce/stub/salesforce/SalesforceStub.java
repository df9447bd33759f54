/*
 * Stand-in for a Salesforce org (not the real service), started once per org with a port and a JSON
 * data file: java stub.salesforce.SalesforceStub PORT DATA_FILE [BATCH_SIZE]
 * SOAP partner API at /services/Soap/u/{version}: login, getUserInfo, describeGlobal, describeSObject,
 * queryAll, create, update. REST under /services/data/v55.0/sobjects: blob fields, rich-text images,
 * ContentVersion and Attachment uploads, PATCH of a record. Records live in memory.
 */
package stub.salesforce;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sforce.soap.partner.*;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.TypeInfo;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.xml.namespace.QName;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Runs an in-memory Salesforce org for the partner SOAP API and a few REST sobject calls, loading
 * object describes, records and rich-text images from a JSON file at start. A SOAP login adds a
 * random session id to a set, and the SOAP handler and the REST handler (through a Bearer header)
 * both require an id from that set. SOQL sent by queryAll is parsed by Soql, checked against the
 * describes and run over the stored records. Create, update, PATCH and multipart uploads all go
 * through the public save method.
 */
public class SalesforceStub {

    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PARTNER = "urn:partner.soap.sforce.com";
    private static final String SOBJECT = "urn:sobject.partner.soap.sforce.com";
    /**
     * REST answers only under API version v55.0, while Salesforce serves the same sobject paths
     * under each version it supports.
     */
    private static final String REST = "/services/data/v55.0/sobjects/";

    /** One object of the org: its describe and its records. */
    public static class SObjectType {
        public String name;
        public String label;
        public String keyPrefix;
        public List<JSONObject> fields = new ArrayList<>();
        public List<Map<String, Object>> records = Collections.synchronizedList(new ArrayList<>());

        public JSONObject field(String name) {
            return fields.stream().filter(f -> f.getString("name").equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    public final Map<String, SObjectType> objects = new LinkedHashMap<>();
    private final Map<String, String> images = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong sequence = new AtomicLong(1000);
    private final String username;
    private final String password;
    private final int batchSize;
    private final HttpServer server;
    private final TypeMapper typeMapper = new TypeMapper();

    public SalesforceStub(int port, String dataFile, int batchSize) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        this.username = data.getString("username");
        this.password = data.getString("password");
        this.batchSize = batchSize;
        JSONArray systemFields = data.getJSONArray("systemFields");
        JSONObject objectData = data.getJSONObject("objects");
        for (String name : objectData.keySet()) {
            JSONObject o = objectData.getJSONObject(name);
            SObjectType type = new SObjectType();
            type.name = name;
            type.label = o.getString("label") != null ? o.getString("label") : name;
            type.keyPrefix = o.getString("keyPrefix");
            if (!Boolean.FALSE.equals(o.getBoolean("systemFields"))) {
                systemFields.forEach(f -> type.fields.add(withDefaults((JSONObject) f)));
            }
            o.getJSONArray("fields").forEach(f -> type.fields.add(withDefaults((JSONObject) f)));
            JSONArray records = o.getJSONArray("records");
            if (records != null) {
                for (Object r : records) {
                    Map<String, Object> record = new LinkedHashMap<>();
                    ((JSONObject) r).forEach((k, v) -> record.put(type.field(k).getString("name"), v == null ? null : v.toString()));
                    type.records.add(record);
                }
            }
            objects.put(name, type);
        }
        JSONObject imageData = data.getJSONObject("images");
        if (imageData != null) {
            imageData.forEach((k, v) -> images.put(k, v.toString()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/services/Soap/", this::soap);
        server.createContext(REST, this::rest);
    }

    public static void main(String[] args) throws IOException {
        SalesforceStub stub = new SalesforceStub(Integer.parseInt(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 2000);
        stub.start();
        System.out.println("salesforce stand-in listening on " + stub.getPort() + " with " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static JSONObject withDefaults(JSONObject field) {
        JSONObject f = new JSONObject();
        f.put("type", "string");
        f.put("nillable", true);
        f.put("createable", true);
        f.put("defaultedOnCreate", false);
        f.putAll(field);
        return f;
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange exchange) throws IOException {
        byte[] response;
        int status = 200;
        try {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            XmlInputStream in = new XmlInputStream();
            in.setInput(body, "UTF-8");
            String session = null;
            while (true) {
                if (in.next() == XmlInputStream.START_TAG) {
                    if ("sessionId".equals(in.getName())) {
                        session = in.nextText();
                    } else if ("Body".equals(in.getName())) {
                        break;
                    }
                }
            }
            in.peekTag();
            String operation = in.getName();
            // Sessions here never expire, and the 7200 seconds that getUserInfo reports are not
            // enforced, unlike Salesforce, which invalidates a session after its timeout.
            if (!"login".equals(operation) && !sessions.contains(session)) {
                throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
            }
            XMLizable result = call(operation, in, exchange);
            response = envelope(new QName(PARTNER, operation + "Response"), result);
        } catch (Fault fault) {
            status = 500;
            response = fault(fault.code, fault.getMessage());
        } catch (Exception e) {
            status = 500;
            response = fault("UNKNOWN_EXCEPTION", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }

    private <T> T read(XmlInputStream in, Class<T> type) throws Exception {
        return type.cast(typeMapper.readObject(in, new TypeInfo(in.getNamespace(), in.getName(), null, null, 1, 1, true), type));
    }

    private XMLizable call(String operation, XmlInputStream in, HttpExchange exchange) throws Exception {
        switch (operation) {
            case "login": {
                Login_element request = read(in, Login_element.class);
                // When the data file sets no username, every login succeeds whatever the
                // credentials, unlike Salesforce, which always checks them.
                if (username != null && (!username.equals(request.getUsername()) || !password.equals(request.getPassword()))) {
                    throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
                }
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                LoginResult result = new LoginResult();
                result.setSessionId(sessionId);
                result.setServerUrl(base + "/services/Soap/u/56.0/00D000000000001");
                result.setMetadataServerUrl(base + "/services/Soap/m/56.0/00D000000000001");
                result.setUserId(userId());
                result.setUserInfo(userInfo());
                LoginResponse_element response = new LoginResponse_element();
                response.setResult(result);
                return response;
            }
            case "getUserInfo": {
                GetUserInfoResponse_element response = new GetUserInfoResponse_element();
                response.setResult(userInfo());
                return response;
            }
            case "describeGlobal": {
                DescribeGlobalResult result = new DescribeGlobalResult();
                result.setMaxBatchSize(200);
                result.setEncoding("UTF-8");
                result.setSobjects(objects.values().stream().map(o -> {
                    DescribeGlobalSObjectResult r = new DescribeGlobalSObjectResult();
                    r.setName(o.name);
                    r.setLabel(o.label);
                    // The plural label repeats the singular one, and every object is reported
                    // queryable, createable and updateable, whereas Salesforce reports a separate
                    // plural label and permissions for each object.
                    r.setLabelPlural(o.label);
                    r.setKeyPrefix(o.keyPrefix);
                    r.setQueryable(true);
                    r.setCreateable(true);
                    r.setUpdateable(true);
                    return r;
                }).toArray(DescribeGlobalSObjectResult[]::new));
                DescribeGlobalResponse_element response = new DescribeGlobalResponse_element();
                response.setResult(result);
                return response;
            }
            case "describeSObject": {
                DescribeSObjectResponse_element response = new DescribeSObjectResponse_element();
                response.setResult(describe(type(read(in, DescribeSObject_element.class).getSObjectType())));
                return response;
            }
            case "queryAll": {
                String soql = read(in, QueryAll_element.class).getQueryString();
                QueryAllResponse_element response = new QueryAllResponse_element();
                response.setResult(query(soql));
                return response;
            }
            case "create": {
                CreateResponse_element response = new CreateResponse_element();
                response.setResult(Arrays.stream(read(in, Create_element.class).getSObjects()).map(o -> save(o, null)).toArray(SaveResult[]::new));
                return response;
            }
            case "update": {
                UpdateResponse_element response = new UpdateResponse_element();
                response.setResult(Arrays.stream(read(in, Update_element.class).getSObjects()).map(o -> save(o, o.getId())).toArray(SaveResult[]::new));
                return response;
            }
            // Only these seven operations exist. Any other, such as query, queryMore, upsert or
            // delete, gets an UNSUPPORTED_API_VERSION fault, while Salesforce serves them.
            default:
                throw new Fault("UNSUPPORTED_API_VERSION", "operation " + operation + " is not offered by this stand-in");
        }
    }

    private String userId() {
        SObjectType users = objects.get("User");
        return users != null && !users.records.isEmpty() ? (String) users.records.get(0).get("Id") : "005000000000001AAA";
    }

    private GetUserInfoResult userInfo() {
        GetUserInfoResult info = new GetUserInfoResult();
        info.setOrganizationId("00D000000000001AAA");
        info.setOrganizationName("stand-in org");
        info.setUserId(userId());
        info.setUserName(username);
        info.setSessionSecondsValid(7200);
        return info;
    }

    private SObjectType type(String name) throws Fault {
        for (SObjectType type : objects.values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new Fault("INVALID_TYPE", "sObject type '" + name + "' is not supported.");
    }

    private DescribeSObjectResult describe(SObjectType type) {
        DescribeSObjectResult result = new DescribeSObjectResult();
        result.setName(type.name);
        result.setLabel(type.label);
        result.setLabelPlural(type.label);
        result.setKeyPrefix(type.keyPrefix);
        result.setQueryable(true);
        result.setCreateable(true);
        result.setUpdateable(true);
        // Each field carries only the attributes set below, and all other describe attributes are
        // left unset rather than given the values Salesforce would report.
        result.setFields(type.fields.stream().map(f -> {
            Field field = new Field();
            field.setName(f.getString("name"));
            field.setLabel(f.getString("label") != null ? f.getString("label") : f.getString("name"));
            field.setType(fieldType(f.getString("type")));
            field.setLength(f.getIntValue("length", "string".equals(f.getString("type")) ? 255 : 0));
            field.setPrecision(f.getIntValue("precision", 0));
            field.setScale(f.getIntValue("scale", 0));
            field.setNillable(f.getBooleanValue("nillable"));
            field.setCreateable(f.getBooleanValue("createable"));
            // updateable is copied from the createable flag, so an updateable key in the data file
            // has no effect, unlike Salesforce, where the two flags are independent.
            field.setUpdateable(f.getBooleanValue("createable"));
            field.setDefaultedOnCreate(f.getBooleanValue("defaultedOnCreate"));
            field.setRelationshipName(f.getString("relationshipName"));
            JSONArray referenceTo = f.getJSONArray("referenceTo");
            field.setReferenceTo(referenceTo == null ? new String[0] : referenceTo.toArray(String.class));
            JSONArray picklist = f.getJSONArray("picklistValues");
            field.setPicklistValues(picklist == null ? new PicklistEntry[0] : picklist.stream().map(v -> {
                PicklistEntry entry = new PicklistEntry();
                entry.setActive(true);
                entry.setLabel(v.toString());
                entry.setValue(v.toString());
                return entry;
            }).toArray(PicklistEntry[]::new));
            return field;
        }).toArray(Field[]::new));
        return result;
    }

    private static FieldType fieldType(String name) {
        return Arrays.stream(FieldType.values()).filter(t -> t.toString().equals(name)).findFirst().orElseThrow(() -> new IllegalArgumentException(name));
    }

    // ---------------------------------------------------------------- query

    private QueryResult query(String text) throws Fault {
        Soql soql;
        try {
            soql = Soql.parse(text);
        } catch (RuntimeException e) {
            throw new Fault("MALFORMED_QUERY", e.getMessage());
        }
        SObjectType type = type(soql.from);
        for (Soql.Select select : soql.select) {
            if (!select.count) {
                checkPath(type, select.name);
            }
        }
        for (Soql.Order order : soql.orderBy) {
            checkPath(type, order.field);
        }
        checkCondition(type, soql.where);
        List<Map<String, Object>> matched;
        synchronized (type.records) {
            matched = type.records.stream().filter(r -> matches(type, r, soql.where)).collect(Collectors.toList());
        }
        QueryResult result = new QueryResult();
        result.setDone(true);
        if (soql.select.get(0).count) {
            SObject aggregate = new SObject();
            aggregate.setType("AggregateResult");
            aggregate.setField(soql.select.get(0).alias != null ? soql.select.get(0).alias : "expr0", matched.size());
            result.setRecords(new SObject[]{aggregate});
            result.setSize(1);
            return result;
        }
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        for (Soql.Order order : soql.orderBy) {
            Comparator<Map<String, Object>> next = (a, b) -> compare(type, order.field, value(type, a, order.field), value(type, b, order.field));
            comparator = comparator.thenComparing(order.desc ? next.reversed() : next);
        }
        matched.sort(comparator);
        if (soql.limit != null && matched.size() > soql.limit) {
            matched = matched.subList(0, soql.limit);
        }
        result.setSize(matched.size());
        // The page size is the constructor's batchSize (2000 by default), and a QueryOptions
        // batchSize header from the client has no effect, though Salesforce honours it. The
        // locator is fixed and queryMore is not offered, so rows past the first batch cannot be
        // fetched. For example, with batchSize 2 and 5 matches, the result has size 5, holds 2
        // records and has done false.
        if (matched.size() > batchSize) {
            matched = matched.subList(0, batchSize);
            result.setDone(false);
            result.setQueryLocator("01g000000000001-" + batchSize);
        }
        result.setRecords(matched.stream().map(r -> toSObject(type, r, soql.select)).toArray(SObject[]::new));
        return result;
    }

    private void checkPath(SObjectType type, String path) throws Fault {
        if (path.contains(".")) {
            String relationship = path.substring(0, path.indexOf('.'));
            // Only the relationship name is checked, so a path such as Owner.Anything passes. When
            // Anything is not a field of the related record, value gives that record's type name
            // instead, while Salesforce rejects an unknown field on the related object.
            if (type.fields.stream().noneMatch(f -> relationship.equalsIgnoreCase(f.getString("relationshipName")))) {
                throw new Fault("INVALID_FIELD", "Didn't understand relationship '" + relationship + "' in field path.");
            }
        } else if (type.field(path) == null) {
            throw new Fault("INVALID_FIELD", "No such column '" + path + "' on entity '" + type.name + "'.");
        }
    }

    private void checkCondition(SObjectType type, Soql.Condition condition) throws Fault {
        if (condition == null) {
            return;
        }
        if (condition.field != null) {
            checkPath(type, condition.field);
        }
        for (Soql.Condition child : condition.children) {
            checkCondition(type, child);
        }
    }

    /** The value of a field or a relationship path (Owner.Type: the type of the record OwnerId points at). */
    private Object value(SObjectType type, Map<String, Object> record, String path) {
        if (!path.contains(".")) {
            return record.get(type.field(path).getString("name"));
        }
        String relationship = path.substring(0, path.indexOf('.'));
        String target = path.substring(path.indexOf('.') + 1);
        JSONObject idField = type.fields.stream().filter(f -> relationship.equalsIgnoreCase(f.getString("relationshipName"))).findFirst().get();
        Object id = record.get(idField.getString("name"));
        for (SObjectType other : objects.values()) {
            for (Map<String, Object> r : other.records) {
                if (id != null && id.equals(r.get("Id"))) {
                    return other.field(target) != null ? r.get(other.field(target).getString("name")) : other.name;
                }
            }
        }
        return null;
    }

    private String typeOf(SObjectType type, String path) {
        JSONObject field = path.contains(".") ? null : type.field(path);
        return field == null ? "string" : field.getString("type");
    }

    private boolean matches(SObjectType type, Map<String, Object> record, Soql.Condition condition) {
        if (condition == null) {
            return true;
        }
        switch (condition.op) {
            case "AND":
                return condition.children.stream().allMatch(c -> matches(type, record, c));
            case "OR":
                return condition.children.stream().anyMatch(c -> matches(type, record, c));
            default:
                Object value = value(type, record, condition.field);
                if (condition.op.endsWith("IN")) {
                    boolean in = condition.values.stream().anyMatch(v -> compare(type, condition.field, value, v) == 0 && (value == null) == (v == null));
                    return condition.op.equals("IN") == in;
                }
                Object literal = condition.values.get(0);
                if (value == null || literal == null) {
                    boolean bothNull = value == null && literal == null;
                    return condition.op.equals("=") ? bothNull : condition.op.equals("!=") && !bothNull;
                }
                int c = compare(type, condition.field, value, literal);
                switch (condition.op) {
                    case "=":
                        return c == 0;
                    case "!=":
                        return c != 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
        }
    }

    /** Compares a stored value with another stored value or a literal, by the field's type; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(SObjectType type, String path, Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) typed(typeOf(type, path), a)).compareTo(typed(typeOf(type, path), b));
    }

    private static Comparable<?> typed(String type, Object value) {
        String text = value instanceof Soql.DateLiteral ? ((Soql.DateLiteral) value).text : value.toString();
        switch (type) {
            case "datetime":
                return text.length() == 10 ? LocalDate.parse(text).atStartOfDay().toInstant(java.time.ZoneOffset.UTC) : Instant.parse(text);
            case "date":
                return LocalDate.parse(text.substring(0, 10));
            case "boolean":
                return Boolean.valueOf(text);
            case "int":
            case "double":
            case "currency":
            case "percent":
                return new BigDecimal(text);
            default:
                return text;
        }
    }

    private SObject toSObject(SObjectType type, Map<String, Object> record, List<Soql.Select> select) {
        SObject sObject = new SObject();
        sObject.setType(type.name);
        for (Soql.Select item : select) {
            if (item.name.contains(".")) {
                String relationship = item.name.substring(0, item.name.indexOf('.'));
                JSONObject idField = type.fields.stream().filter(f -> relationship.equalsIgnoreCase(f.getString("relationshipName"))).findFirst().get();
                if (record.get(idField.getString("name")) == null) {
                    sObject.setField(idField.getString("relationshipName"), null);
                    continue;
                }
                String target = item.name.substring(item.name.indexOf('.') + 1);
                SObject nested = new SObject();
                nested.setType("Name");
                nested.setField("Type".equalsIgnoreCase(target) ? "Type" : target, value(type, record, item.name));
                sObject.setField(idField.getString("relationshipName"), nested);
            } else {
                String name = type.field(item.name).getString("name");
                if ("Id".equals(name)) {
                    sObject.setId((String) record.get(name));
                } else {
                    sObject.setField(name, record.get(name));
                }
            }
        }
        return sObject;
    }

    // ---------------------------------------------------------------- create and update

    private static String now() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(ChronoUnit.MILLIS));
    }

    private String newId(SObjectType type) {
        return String.format("%s%012dAAA", type.keyPrefix, sequence.incrementAndGet());
    }

    private static SaveResult error(StatusCode code, String message, String... fields) {
        Error error = new Error();
        error.setStatusCode(code);
        error.setMessage(message);
        error.setFields(fields);
        SaveResult result = new SaveResult();
        result.setSuccess(false);
        result.setErrors(new Error[]{error});
        return result;
    }

    /** The fields set on a record sent by the client, null for a nil value. */
    private static Map<String, Object> values(SObject sObject) {
        Map<String, Object> values = new LinkedHashMap<>();
        Iterator<XmlObject> children = sObject.getChildren();
        while (children.hasNext()) {
            XmlObject child = children.next();
            String name = child.getName().getLocalPart();
            if (!"type".equals(name) && !"Id".equals(name) && !"fieldsToNull".equals(name)) {
                Object value = child.getValue();
                if (value instanceof Calendar) {
                    value = ((Calendar) value).toInstant().toString();
                } else if (value instanceof Date) {
                    value = ((Date) value).toInstant().toString();
                }
                values.put(name, value == null ? null : value.toString());
            }
        }
        if (sObject.getFieldsToNull() != null) {
            for (String name : sObject.getFieldsToNull()) {
                values.put(name, null);
            }
        }
        return values;
    }

    /** Saves a record sent by the client: created when id is null, else updated. */
    private SaveResult save(SObject sObject, String id) {
        try {
            return save(type(sObject.getType()), id, values(sObject));
        } catch (Fault fault) {
            return error(StatusCode.INVALID_TYPE, fault.getMessage());
        }
    }

    /** Creates a record (id null) or updates one; answers a SaveResult. */
    public SaveResult save(SObjectType type, String id, Map<String, Object> values) {
        // Only field names are checked. Values are stored as the given text, with no check of
        // their type, their length or the updateable flag, all of which Salesforce enforces.
        for (String name : values.keySet()) {
            if (type.field(name) == null) {
                return error(StatusCode.INVALID_FIELD, "No such column '" + name + "' on sobject of type " + type.name, name);
            }
        }
        Map<String, Object> record;
        synchronized (type.records) {
            if (id == null) {
                for (JSONObject f : type.fields) {
                    String name = f.getString("name");
                    if (!f.getBooleanValue("nillable") && f.getBooleanValue("createable") && !f.getBooleanValue("defaultedOnCreate")
                            && values.entrySet().stream().noneMatch(e -> name.equalsIgnoreCase(e.getKey()) && e.getValue() != null)) {
                        return error(StatusCode.REQUIRED_FIELD_MISSING, "Required fields are missing: [" + name + "]", name);
                    }
                }
                record = new LinkedHashMap<>();
                record.put("Id", newId(type));
                if (type.field("IsDeleted") != null) {
                    record.put("IsDeleted", "false");
                }
                if (type.field("CreatedDate") != null) {
                    record.put("CreatedDate", now());
                }
                type.records.add(record);
            } else {
                record = type.records.stream().filter(r -> id.equals(r.get("Id"))).findFirst().orElse(null);
                if (record == null) {
                    return error(StatusCode.INVALID_ID_FIELD, "invalid record id " + id, "Id");
                }
            }
            values.forEach((k, v) -> record.put(type.field(k).getString("name"), v));
            for (String stamp : new String[]{"SystemModstamp", "LastModifiedDate"}) {
                if (type.field(stamp) != null) {
                    record.put(stamp, now());
                }
            }
        }
        SaveResult result = new SaveResult();
        result.setSuccess(true);
        result.setId((String) record.get("Id"));
        result.setErrors(new Error[0]);
        return result;
    }

    public Map<String, Object> record(String object, String id) {
        SObjectType type = objects.get(object);
        synchronized (type.records) {
            return type.records.stream().filter(r -> id.equals(r.get("Id"))).findFirst().orElse(null);
        }
    }

    // ---------------------------------------------------------------- SOAP envelopes

    private byte[] envelope(QName name, XMLizable body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlOutputStream out = new XmlOutputStream(bytes, false);
        out.startDocument();
        out.setPrefix("soapenv", ENV);
        out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
        out.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        out.writeStartTag(ENV, "Envelope");
        out.writeStartTag(ENV, "Body");
        out.setPrefix("", PARTNER);
        out.setPrefix("sf", SOBJECT);
        body.write(name, out, typeMapper);
        out.writeEndTag(ENV, "Body");
        out.writeEndTag(ENV, "Envelope");
        out.endDocument();
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] fault(String code, String message) {
        String escaped = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:sf=\"urn:fault.partner.soap.sforce.com\">"
                + "<soapenv:Body><soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code + ": " + escaped
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static class Fault extends Exception {
        final String code;

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- REST

    private void rest(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !sessions.contains(auth.substring(7))) {
                respond(exchange, 401, "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring(REST.length()).split("/");
            String method = exchange.getRequestMethod();
            SObjectType type = type(path[0]);
            if ("POST".equals(method) && path.length == 1) {
                upload(exchange, type);
                return;
            }
            Map<String, Object> record = record(type.name, path[1]);
            if (record == null) {
                respond(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
            } else if ("PATCH".equals(method)) {
                Map<String, Object> values = new LinkedHashMap<>();
                JSON.parseObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).forEach((k, v) -> values.put(k, v == null ? null : v.toString()));
                SaveResult result = save(type, path[1], values);
                if (result.isSuccess()) {
                    exchange.sendResponseHeaders(204, -1);
                    exchange.close();
                } else {
                    respond(exchange, 400, "[{\"errorCode\":\"" + result.getErrors()[0].getStatusCode() + "\",\"message\":\"" + result.getErrors()[0].getMessage() + "\"}]");
                }
            } else if (path.length == 3) {
                Object blob = record.get(type.field(path[2]).getString("name"));
                send(exchange, blob == null ? new byte[0] : Base64.getDecoder().decode(blob.toString()));
            } else if (path.length == 5 && "richTextImageFields".equals(path[2]) && type.field(path[3]) != null && images.containsKey(path[4])) {
                send(exchange, Base64.getDecoder().decode(images.get(path[4])));
            } else {
                respond(exchange, 404, "[{\"errorCode\":\"NOT_FOUND\",\"message\":\"The requested resource does not exist\"}]");
            }
        } catch (Fault fault) {
            respond(exchange, 404, "[{\"errorCode\":\"" + fault.code + "\",\"message\":\"" + fault.getMessage() + "\"}]");
        } catch (Exception e) {
            respond(exchange, 500, "[{\"errorCode\":\"UNKNOWN_EXCEPTION\",\"message\":\"" + e + "\"}]");
        }
    }

    /** POST ContentVersion (entity_content, VersionData) or Attachment (data, Body) as multipart. */
    private void upload(HttpExchange exchange, SObjectType type) throws IOException {
        Map<String, byte[]> parts = multipart(exchange);
        boolean version = "ContentVersion".equals(type.name);
        Map<String, Object> values = new LinkedHashMap<>();
        JSON.parseObject(new String(parts.get(version ? "entity_content" : "data"), StandardCharsets.UTF_8)).forEach((k, v) -> values.put(k, v == null ? null : v.toString()));
        values.put(version ? "VersionData" : "Body", Base64.getEncoder().encodeToString(parts.get(version ? "VersionData" : "Body")));
        SaveResult result;
        synchronized (objects) {
            if (version) {
                String documentId = (String) values.entrySet().stream().filter(e -> "ContentDocumentId".equalsIgnoreCase(e.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
                SObjectType documents = objects.get("ContentDocument");
                if (documentId == null) {
                    Map<String, Object> document = new LinkedHashMap<>();
                    document.put("Title", values.get("title"));
                    documentId = save(documents, null, document).getId();
                    values.put("ContentDocumentId", documentId);
                }
                String id = documentId;
                List<Map<String, Object>> versions = type.records.stream().filter(r -> id.equals(r.get("ContentDocumentId"))).collect(Collectors.toList());
                versions.forEach(r -> r.put("IsLatest", "false"));
                values.put("VersionNumber", String.valueOf(versions.size() + 1));
                values.put("IsLatest", "true");
            }
            result = save(type, null, values);
        }
        if (result.isSuccess()) {
            respond(exchange, 201, "{\"id\":\"" + result.getId() + "\",\"success\":true,\"errors\":[]}");
        } else {
            respond(exchange, 400, "[{\"errorCode\":\"" + result.getErrors()[0].getStatusCode() + "\",\"message\":\"" + result.getErrors()[0].getMessage() + "\"}]");
        }
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headerStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void send(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octetstream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
