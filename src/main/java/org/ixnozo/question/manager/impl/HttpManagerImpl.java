/*
 * Talks to a remote question service over HTTP POST for the app: login and logout, registration
 * and profile edits, uploading and deleting questions, feedback, and fetching user info, messages
 * and upgrade notices. Every public method first gets a fresh HttpTemplate from getHttpTemplate,
 * which refuses to run without a network and reuses the cookie store captured by the last login.
 * The request runs inside a callback that writes its result into a one-element array or list,
 * which the method then returns. Non-200 responses that carry an error header become exceptions
 * through checkSuccessful, and XML bodies are read by pull-parser unmarshallers into model
 * objects. Login must come before the session-bound calls, because they send cookieStore with each
 * request.
 */
package org.ixnozo.question.manager.impl;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.ixnozo.question.core.http.DefaultHttpCallback;
import org.ixnozo.question.core.http.HttpTemplate;
import org.ixnozo.question.core.http.NetworkDetector;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.exception.ApplicationException;
import org.ixnozo.question.exception.HttpInterfaceException;
import org.ixnozo.question.exception.NetworkUnAvailableException;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.Message;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.utils.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HttpManagerImpl extends BaseManager implements HttpManager {

    /**
     * Tag under which MessageUnmarshaller logs a date it could not parse.
     */
    public static final String LOG_TAG = "XKB";

    /**
     * Response header holding the server's error text in Base64; checkSuccessful reads only its
     * first value.
     */
    private static final String HEADER_ERROR_KEY = "errorMessage";

    /**
     * Code sent as the "xueke" field on upload; a Category missing from this map yields null from
     * get, which trimToEmpty turns into an empty field. The double-brace block builds an anonymous
     * HashMap subclass filled once at class load.
     */
    public static final Map<Category, String> CATEGORY_STRING_MAP = new HashMap<Category, String>() {
        {
            put(Category.YUWEN, "1");
            put(Category.SHUXUE, "2");
            put(Category.YINGYU, "3");
            put(Category.WULI, "4");
            put(Category.HUAXUE, "5");
        }
    };

    /**
     * Root of every endpoint; each method appends a path such as "/login". It is read from the
     * system property question.service.url when the instance is created, so changing the property
     * later has no effect on this instance.
     */
    private String BASE_URL = System.getProperty("question.service.url", "http://service.example/api");

    /**
     * Session cookies taken from the client after login and null until then. getHttpTemplate
     * installs them on each new client, and the session-bound calls also pass them through
     * createCookieStoreContext. The field is written from inside login's callback and read by
     * every later call.
     */
    private CookieStore cookieStore;

    /**
     * Consulted before every request, so no request is built while it reports no connection.
     */
    @Dependency
    protected NetworkDetector networkDetector;

    /**
     * Used only by upload, to record the outcome of an upload on the local question.
     */
    @Dependency
    protected QuestionManager questionManager;



    /**
     * Returns at once on 200. For any other status it throws only when the error header is
     * present, decoding its first value from Base64 and turning the bytes into a String with the
     * platform default charset. Without that header it returns quietly, which is why most callers
     * compare the status with 200 again afterwards.
     */
    private void checkSuccessful(HttpResponse response) {
        if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
            return;
        }
        // the server sends its error text Base64-encoded in a header
        Header[] errorHeaders = response.getHeaders(HEADER_ERROR_KEY);
        if (errorHeaders != null && errorHeaders.length > 0) {
            String errorMessage = new String(Base64.decodeBase64(errorHeaders[0].getValue().getBytes()));
            throw new HttpInterfaceException(response.getStatusLine().getStatusCode(), errorMessage);
        }
    }

    /**
     * Returns the first value of the named header, or null when the response has none; upload
     * reads the server's topic_id this way.
     */
    private String getHeader(HttpResponse response, String headerKey) {
        Header[] headers = response.getHeaders(headerKey);
        return (headers != null && headers.length > 0)? headers[0].getValue() : null;
    }

    /**
     * Every public operation starts here, so an offline device fails with
     * NetworkUnAvailableException before any request is made. A new template is created on each
     * call. The cast requires HttpTemplate's client to be a DefaultHttpClient; any other type
     * throws ClassCastException.
     */
    protected HttpTemplate getHttpTemplate() {
        if (!networkDetector.isConnected()) {
            throw new NetworkUnAvailableException();
        }
        HttpTemplate httpTemplate = new HttpTemplate();
        // Before the first login there is no stored session, so the new client keeps its own empty
        // store.
        if (cookieStore != null) {
            DefaultHttpClient defaultHttpClient = (DefaultHttpClient) httpTemplate.getHttpClient();
            defaultHttpClient.setCookieStore(cookieStore);
        }
        return httpTemplate;
    }

    /**
     * Posts the username and password to /login with no explicit context, then keeps the client's
     * cookie store so later calls share the session. Results go through a one-element array
     * because the anonymous callback can only capture final locals. It returns true only on status
     * 200.
     */
    @Override
    public boolean login(final String username, final String password) {
        final boolean[] login = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {

            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/login");
                HttpFormBuilder form = newFormBuilder()
                        .add("username", username)
                        .add("password", password);
                post.setEntity(form.build());
                HttpResponse response = httpClient.execute(post);
                // The check runs before the cookies are kept, so a failure with an error header
                // throws and leaves any earlier session in place. A non-200 response without the
                // header still replaces cookieStore and returns false.
                checkSuccessful(response);
                cookieStore = ((DefaultHttpClient)httpClient).getCookieStore();
                login[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return login[0];
    }

    /**
     * Asks /checkusername whether a name is free and returns true only on status 200; 403 and
     * every other status give false. It skips checkSuccessful, so an error header here never
     * becomes an exception.
     */
    @Override
    public boolean isUsernameAvailable(final String username) {
        final boolean[] available = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {

            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/checkusername");
                HttpFormBuilder form = newFormBuilder()
                        .add("username", username);
                post.setEntity(form.build());
                HttpResponse response = httpClient.execute(post);
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    available[0] = false;
                }
                available[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return available[0];
    }

    /**
     * Sends every field trimmed, with null turned into an empty string. Grade goes as its
     * lowercased enum name, for example a constant ABC becomes "abc", which UserUnmarshaller
     * reverses by uppercasing. user.getGrade() must be non-null because name() is called on it. It
     * returns true only on 200.
     */
    @Override
    public boolean register(final User user) {
        final boolean[] result = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {

            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/reguser");
                UrlEncodedFormEntity entity = newFormBuilder()
                        .add("username", StringUtils.trimToEmpty(user.getUsername()))
                        .add("passwd", StringUtils.trimToEmpty(user.getPassword()))
                        .add("truename", StringUtils.trimToEmpty(user.getName()))
                        .add("grade", StringUtils.trimToEmpty(user.getGrade().name().toLowerCase()))
                        .add("class", String.valueOf(user.getClassroom()))
                        .add("s_mobile", StringUtils.trimToEmpty(user.getMobileOfStudent()))
                        .add("p_mobile", StringUtils.trimToEmpty(user.getMobileOfParent()))
                        .add("favcode", StringUtils.trimToEmpty(user.getServiceCode()))
                        .build();
                post.setEntity(entity);
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                result[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return result[0];
    }

    /**
     * Sends the new password both as passwd and as its confirmation r_passwd, and the student's
     * mobile under "mobile". It needs the session from login, passed in the context.
     */
    @Override
    public boolean updateProfile(final String originalPassword, final User user) {
        final boolean[] result = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {

            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/usrcenter");
                UrlEncodedFormEntity entity = newFormBuilder()
                        .add("o_passwd", StringUtils.trimToEmpty(originalPassword))
                        .add("passwd", StringUtils.trimToEmpty(user.getPassword()))
                        .add("r_passwd", StringUtils.trimToEmpty(user.getPassword()))
                        .add("grade", StringUtils.trimToEmpty(user.getGrade().name().toLowerCase()))
                        .add("class", String.valueOf(user.getClassroom()))
                        .add("mobile", StringUtils.trimToEmpty(user.getMobileOfStudent()))
                        .add("favcode", StringUtils.trimToEmpty(user.getServiceCode()))
                        .build();
                post.setEntity(entity);
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                result[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return result[0];
    }

    /**
     * Looks up the cropped image by the question's photo id. If the file is missing, the question
     * is marked UPLOAD_FAILED in memory and through questionManager, and the method returns false
     * without contacting the server. Otherwise it posts a multipart form with the image, stores
     * the outcome and the server's id on the question, and persists it.
     */
    @Override
    public boolean upload(final Question question) {
        final boolean[] upload = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                File uploadFile = FileUtils.getCropImageFile(question.getPhotoId());
                if (!uploadFile.exists()) {
                    question.setStatus(Question.Status.UPLOAD_FAILED);
                    questionManager.changeStatus(question.getId(), Question.Status.UPLOAD_FAILED);
                } else {
                    HttpPost post = new HttpPost(BASE_URL + "/upload");
                    // The stored category string must exactly match a Category constant name, or
                    // valueOf throws IllegalArgumentException before anything is sent.
                    Category category = Category.valueOf(question.getCategory());
                    HttpMultipartBuilder multipartBuilder = newMultipartBuilder()
                            .add("title", StringUtils.trimToEmpty(question.getTitle()))
                            .add("xueke", StringUtils.trimToEmpty(CATEGORY_STRING_MAP.get(category)))
                            .add("mimetype", StringUtils.trimToEmpty(question.getMimeType()))
                            .add("memo", StringUtils.trimToEmpty(question.getRemark()))
                            .add("tag", StringUtils.trimToEmpty(question.getTags()))
                            .add("difficulty", String.valueOf(question.getDifficulty()))
                            .add("content", uploadFile, "image/jpeg");
                    // topic_id is added only when the question already has a server id, so an
                    // upload of a question that already has one carries that id.
                    if (StringUtils.isNotBlank(question.getServerId())) {
                        multipartBuilder.add("topic_id", question.getServerId());
                    }
                    post.setEntity(multipartBuilder.build());
                    HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                    checkSuccessful(response);
                    boolean result = isStatusOK(response);
                    // The server id is overwritten even when the header is absent, leaving it
                    // null.
                    String serverTopicId = getHeader(response, "topic_id");
                    question.setStatus(result? Question.Status.UPLOAD_SUCCESS : Question.Status.UPLOAD_FAILED);
                    question.setServerId(serverTopicId);
                    // Saves the whole question, including the new status and server id; the
                    // missing-file branch changes only the status.
                    questionManager.persistQuestion(question);
                    upload[0] = result;
                }
            }
        });
        return upload[0];
    }

    /**
     * Sends one id under the array-style field name "topic_id[]". Building the form directly gives
     * the same result as newFormBuilder. It returns true only on 200.
     */
    @Override
    public boolean deleteQuestions(final String serverId) {
        final boolean[] successful = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/delete");
                HttpFormBuilder formBuilder = new HttpFormBuilder();
                formBuilder.add("topic_id[]", serverId);
                post.setEntity(formBuilder.build());
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                successful[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return successful[0];
    }

    /**
     * Posts the user name and free-text remark to /feedback in the current session, and returns
     * true only on 200.
     */
    @Override
    public boolean feedback(final String username, final String remark) {
        final boolean[] successful = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/feedback");
                post.setEntity(newFormBuilder()
                        .add("username", username)
                        .add("memo", remark)
                        .build());
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                successful[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return successful[0];
    }

    /**
     * Unlike the boolean calls, a non-200 status without an error header still throws, here with
     * the reason phrase, so a failed status never returns normally. It returns whatever
     * UserUnmarshaller built, which stays null if the body has no userinfo element.
     */
    @Override
    public User getUserInfo() {
        final User[] users = new User[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/usrinfo");
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                if (!isStatusOK(response)) {
                    throw new HttpInterfaceException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                }
                UserUnmarshaller unmarshaller = new UserUnmarshaller();
                unmarshaller.unmarshall(response.getEntity().getContent());
                users[0] = unmarshaller.getUser();
            }
        });
        return users[0];
    }

    /**
     * A timestamp of 0 sends no filter; any other value goes as its decimal text, for example 1500
     * becomes "1500". The returned list is never null and stays empty unless the status is 200.
     */
    @Override
    public List<Message> fetchMessages(final long timestamp) {
        final List<Message> messages = new ArrayList<Message>();
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/message");
                HttpFormBuilder formBuilder = newFormBuilder();
                if (timestamp != 0L) {
                    formBuilder.add("timestamp", String.valueOf(timestamp));
                }
                post.setEntity(formBuilder.build());
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                checkSuccessful(response);
                if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
                    MessageUnmarshaller unmarshaller = new MessageUnmarshaller();
                    unmarshaller.unmarshall(response.getEntity().getContent());
                    messages.addAll(unmarshaller.getMessages());
                }
            }
        });
        return messages;
    }

    /**
     * Probes /usrlogin with the stored cookies and returns true only on 200. It does not call
     * checkSuccessful, so failures give false rather than an exception.
     */
    @Override
    public boolean isLogin() {
        final boolean[] successful = new boolean[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/usrlogin");
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    successful[0] = false;
                }
                successful[0] = HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
            }
        });
        return successful[0];
    }

    /**
     * Sends /logout and ignores the response. cookieStore is not cleared, so later calls keep
     * sending the same cookies.
     */
    @Override
    public void logout() {
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/logout");
                httpClient.execute(post, createCookieStoreContext(cookieStore));
            }
        });
    }

    /**
     * Posts the current version with the fixed client value "android". It returns null unless the
     * status is 200 and the body contains an upgrade element.
     */
    @Override
    public Upgrade findUpgrade(final String version) {
        final Upgrade[] upgrades = new Upgrade[1];
        getHttpTemplate().execute(new DefaultHttpCallback() {
            @Override
            public void call(HttpClient httpClient) throws Exception {
                HttpPost post = new HttpPost(BASE_URL + "/checkversion");
                post.setEntity(newFormBuilder()
                        .add("version", version)
                        .add("client", "android")
                        .build()
                );
                HttpResponse response = httpClient.execute(post, createCookieStoreContext(cookieStore));
                if (HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode()) {
                    UpgradeUnmarshaller unmarshaller = new UpgradeUnmarshaller();
                    unmarshaller.unmarshall(response.getEntity().getContent());
                    upgrades[0] = unmarshaller.getUpgrade();
                }
            }
        });
        return upgrades[0];
    }

    /**
     * Base of the three response parsers. The constructor builds a factory that is neither
     * namespace-aware nor validating, and rethrows factory failure as the unchecked
     * ApplicationException. Subclasses implement unmarshall and expose results through getters;
     * their state accumulates, so each instance serves one response. As a non-static inner class,
     * it needs an enclosing HttpManagerImpl.
     */
    public abstract class XmlUnmarshaller {

        /**
         * Passed to setInput, so the response body is decoded as UTF-8.
         */
        public static final String ENCODING = "utf-8";

        protected XmlPullParserFactory xmlPullParserFactory;

        public XmlUnmarshaller() {
            try {
                this.xmlPullParserFactory = createXmlPullParserFactory();
            } catch (XmlPullParserException ex) {
                throw new ApplicationException(ex.getMessage(), ex);
            }
        }

        public abstract void unmarshall(InputStream inputStream) throws XmlPullParserException, IOException;

        private XmlPullParserFactory createXmlPullParserFactory() throws XmlPullParserException {
            // Implementation class names come from the system property named by PROPERTY_NAME when
            // it is set.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            return factory;
        }

        /**
         * A parser that rejects its input becomes a RuntimeException, while I/O errors pass
         * through as declared.
         */
        protected XmlPullParser createXmlPullParser(InputStream inputStream) throws IOException {
            try {
                XmlPullParser parser = xmlPullParserFactory.newPullParser();
                parser.setInput(inputStream, ENCODING);
                return parser;
            } catch (XmlPullParserException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

        /**
         * Null-safe trim: missing or blank text becomes an empty string.
         */
        protected String trim(String str) {
            return StringUtils.trimToEmpty(str);
        }
    }


    /**
     * Only start tags matter here. userinfo creates a new User and the known child tags fill it,
     * with nextText reading each element's text up to its end tag. If several userinfo elements
     * appear, the last one wins.
     */
    private class UserUnmarshaller extends XmlUnmarshaller {
        private User user;

        @Override
        public void unmarshall(InputStream inputStream) throws IOException, XmlPullParserException {
            XmlPullParser xmlPullParser = createXmlPullParser(inputStream);
            int eventType = xmlPullParser.getEventType();
            // Handles the current event before advancing, so the first event is seen too. The loop
            // ends as soon as next reaches END_DOCUMENT.
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        processStartElement(xmlPullParser);
                        break;
                }
                eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) break;
            }
        }

        private void processStartElement(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

            String name = xmlPullParser.getName();
            if (StringUtils.equals("userinfo", name)) {
                user = new User();
            } else if (StringUtils.equals("username", name)) {
                user.setUsername(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("truename", name)) {
                user.setName(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("grade", name)) {
                // Uppercased to match the enum, for example "abc" becomes ABC; an unknown value
                // makes valueOf throw IllegalArgumentException.
                user.setGrade(Grade.valueOf(trim(xmlPullParser.nextText()).toUpperCase()));
            } else if (StringUtils.equals("class", name)) {
                user.setClassroom(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("mobile", name)) {
                // The single "mobile" tag fills the student's mobile, matching the field
                // updateProfile sends.
                user.setMobileOfStudent(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("favcode", name)) {
                user.setServiceCode(trim(xmlPullParser.nextText()));
            }
        }

        private User getUser() {
            return user;
        }
    }

    /**
     * Holds the message currently being built between msginfo's start and end tags. Each msginfo
     * yields one list entry, added when its end tag arrives.
     */
    private class MessageUnmarshaller extends XmlUnmarshaller {
        private Message message;
        private List<Message> messages = new ArrayList<Message>();

        @Override
        public void unmarshall(InputStream inputStream) throws IOException, XmlPullParserException {
            XmlPullParser xmlPullParser = createXmlPullParser(inputStream);
            int eventType = xmlPullParser.getEventType();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        processStartElement(xmlPullParser);
                        break;
                    // End tags must be handled here so a message is added only once all its
                    // children have been read.
                    case XmlPullParser.END_TAG:
                        processEndElement(xmlPullParser);
                        break;
                }
                eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) break;
            }
        }

        private void processStartElement(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

            String name = xmlPullParser.getName();
            if (StringUtils.equals("msginfo", name)) {
                message = new Message();
            } else if (StringUtils.equals("msgtime", name)) {
                try {
                    // Expects the pattern yyyy-MM-dd and stores epoch milliseconds. On a parse
                    // failure the error is logged and the date is left unset, but the message is
                    // still added.
                    message.setReceivedDate(DateUtils.parseDate(trim(xmlPullParser.nextText()), new String[] {"yyyy-MM-dd"}).getTime());
                } catch (ParseException ex) {
                    Log.e(LOG_TAG, "can not parse datet " + ex.getMessage(), ex);
                }
            } else if (StringUtils.equals("msgcontent", name)) {
                message.setContent(trim(xmlPullParser.nextText()));
            }
        }

        /**
         * Only the closing msginfo tag matters; the same object is added, so later edits through
         * message would show in the list.
         */
        private void processEndElement(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

            String name = xmlPullParser.getName();
            if (StringUtils.equals("msginfo", name)) {
                messages.add(message);
            }
        }

        private List<Message> getMessages() {
            return messages;
        }
    }

    /**
     * Fills one Upgrade from the upgrade element and its children; it stays null if that element
     * never appears.
     */
    private class UpgradeUnmarshaller extends XmlUnmarshaller {
        private Upgrade upgrade;

        @Override
        public void unmarshall(InputStream inputStream) throws IOException, XmlPullParserException {
            XmlPullParser xmlPullParser = createXmlPullParser(inputStream);
            int eventType = xmlPullParser.getEventType();
            while (true) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        processStartElement(xmlPullParser);
                        break;
                }
                eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) break;
            }
        }

        private void processStartElement(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {

            String name = xmlPullParser.getName();
            if (StringUtils.equals("upgrade", name)) {
                upgrade = new Upgrade();
                // The attribute is looked up with an empty namespace because the parser is not
                // namespace-aware; only the exact text "true" counts, so "TRUE" or a missing
                // attribute means not mandatory.
                upgrade.setMandatory(StringUtils.equals("true", xmlPullParser.getAttributeValue("", "mandatory")));
            } else if (StringUtils.equals("version_code", name)) {
                upgrade.setVersionCode(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("version_name", name)) {
                upgrade.setVersionName(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("publish_time", name)) {
                // toLong gives 0 for empty or non-numeric text, for example "abc" becomes 0.
                upgrade.setPublishTime(NumberUtils.toLong(trim(xmlPullParser.nextText())));
            } else if (StringUtils.equals("url", name)) {
                upgrade.setDownloadUrl(trim(xmlPullParser.nextText()));
            } else if (StringUtils.equals("release_note", name)) {
                // release_note may repeat, and each occurrence adds one note in document order.
                upgrade.addReleaseNote(trim(xmlPullParser.nextText()));
            }
        }

        private Upgrade getUpgrade() {
            return upgrade;
        }
    }

    private HttpFormBuilder newFormBuilder() {
        return new HttpFormBuilder();
    }

    private HttpMultipartBuilder newMultipartBuilder() {
        return new HttpMultipartBuilder();
    }

    /**
     * A context that carries the login's cookie store, so the request belongs to that session.
     */
    private HttpContext createCookieStoreContext(CookieStore cookieStore) {
        // A cookie store set on the context takes precedence over the client's own store for this
        // request, so the call runs in the session captured at login.
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return context;
    }

    /**
     * Used by upload and getUserInfo; the other methods make the same comparison inline.
     */
    private boolean isStatusOK(HttpResponse response) {
        return HttpURLConnection.HTTP_OK == response.getStatusLine().getStatusCode();
    }

    /**
     * Builds a UTF-8 url-encoded form.
     */
    public static class HttpFormBuilder {
        /**
         * Pairs keep insertion order, and duplicate names are all sent.
         */
        private List<NameValuePair> pairs = new ArrayList<NameValuePair>();

        public HttpFormBuilder add(String name, String value) {
            pairs.add(new BasicNameValuePair(name, value));
            return this;
        }

        /**
         * Encodes names and values as UTF-8 form data, where a space becomes "+". The pairs are
         * not cleared, so building twice gives the same fields.
         */
        public UrlEncodedFormEntity build() {
            return new UrlEncodedFormEntity(pairs, Consts.UTF_8);
        }
    }

    /**
     * Builds a multipart form of UTF-8 texts and files.
     */
    public static class HttpMultipartBuilder {
        /**
         * Each add appends one part to this Apache builder, in call order.
         */
        private MultipartEntityBuilder builder = MultipartEntityBuilder.create();

        public HttpMultipartBuilder add(String name, String text) {
            // Every text part is labelled text/plain in UTF-8, so non-ASCII titles and remarks
            // keep their characters.
            builder.addTextBody(name, text, ContentType.create("text/plain", Consts.UTF_8));
            return this;
        }

        /**
         * The part's filename is the file's own name. The content is read when the request is
         * written, so the file must still exist at send time.
         */
        public HttpMultipartBuilder add(String name, File file, String mimeType) {
            builder.addBinaryBody(name, file, ContentType.create(mimeType), file.getName());
            return this;
        }

        public HttpEntity build() {
            return builder.build();
        }
    }
}
