/*
 * Static logging front end that sends messages to BuglyLog and JeLog (assert-level messages go
 * only to Log.wtf) and can pretty-print JSON and XML payloads inside a framed block. The level
 * methods v/d/i/w/e and printlnWithLevel append any Throwable's stack trace, then pass through
 * printlnWrapper to println, which picks the sink calls by priority. When Android's own
 * loggability check for the "Logger" tag passes at DEBUG, printlnWrapper, json and xml capture the
 * current stack. They then prefix the message with the caller's file, line and method, and use
 * that file name as the tag when none is given. The class holds no mutable state; init only
 * forwards to JeLog.
 */
package com.syvitec.sdk.utils.log;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import okhttp3.internal.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Logger {
    /**
     * Label prefix for each argument line built by getObjectsString, giving lines like "Param[1] =
     * ...".
     */
    public static final String PARAM = "Param";
    /**
     * Used by wrapperContent only when handed a null argument array; a single null String is
     * wrapped as a one-element array and prints as "null" instead.
     */
    public static final String NULL_TIPS = "Log with null object";

    /**
     * Returned by both pretty-format methods in place of an empty input, so the framed output
     * still shows a visible line.
     */
    private static final String EMPTY_STRING = "Empty string";

    /**
     * Tag whose Android loggability at DEBUG switches on the caller-location prefix in
     * hasExtraFeature.
     */
    public static final String LOG_TAG = "Logger";
    public static final int JSON_INDENT = 4;
    public static final int XML_INDENT = 4;
    public static final String SYNCALLDATA_TIP = "[syncAllData] ";
    public static final String LOGIN_PROCESS_TIP = "[Login Process] ";
    /**
     * Used both to join message parts and to split formatted JSON/XML into separate framed lines.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Used both to turn XML text into parser bytes and as the transformer's declared output
     * encoding.
     */
    public static final Charset XML_CHARSET = Charset.forName("UTF-8");

    public static void init() {
        JeLog.init();
    }

    /**
     * Reads Android's per-tag level for "Logger"; Android's default is INFO, so this stays false
     * unless DEBUG has been enabled for that tag, and callers then skip the stack capture.
     */
    private static boolean hasExtraFeature(){
        return Log.isLoggable(LOG_TAG, Log.DEBUG);
    }

    /**
     * True when JeLog's configured level number is at least the given priority; the meaning of
     * that comparison follows the numbers JeLog returns.
     */
    public static boolean isLoggable(int priority) {
        int level = JeLog.getLogLevel();
        return level >= priority;
    }

    /**
     * Dispatches one already-built line: ASSERT goes only to Log.wtf, the other known priorities
     * go to BuglyLog and then JeLog, and unknown priority values are dropped. String.valueOf turns
     * a null tag or message into "null" for BuglyLog.
     */
    public static void println(int priority, String tag, String msg) {
        switch (priority) {
            case Log.ASSERT:
                Log.wtf(tag, msg);
                break;
            case Log.ERROR:
                BuglyLog.e(String.valueOf(tag), String.valueOf(msg));
                JeLog.e(tag, msg);
                break;
            case Log.WARN:
                BuglyLog.w(String.valueOf(tag), String.valueOf(msg));
                JeLog.w(tag, msg);
                break;
            case Log.INFO:
                BuglyLog.i(String.valueOf(tag), String.valueOf(msg));
                JeLog.i(tag, msg);
                break;
            case Log.DEBUG:
                BuglyLog.d(String.valueOf(tag), String.valueOf(msg));
                JeLog.d(tag, msg);
                break;
            case Log.VERBOSE:
                BuglyLog.v(String.valueOf(tag), String.valueOf(msg));
                JeLog.v(tag, msg);
                break;
            default:
        }
    }

    /**
     * Emits one of two fixed frame lines at the given priority; json and xml call it with true
     * before their body lines and with false after them.
     */
    public static void printLine(int priority, String tag, boolean isTop) {
        if (isTop) {
            println(priority, tag, "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        } else {
            println(priority, tag, "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    /**
     * Gated by Android's Log.isLoggable for the caller's own tag, not by JeLog's level, so the
     * message is dropped unless that tag is enabled at this level.
     */
    public static void printlnWithLevel(String tag, String msg, int level) {
        if (Log.isLoggable(tag, level)) {
            printlnWrapper(level, tag, msg);
        }
    }

    public static void printlnWithLevel(String tag,  String msg, Throwable tr, int level) {
        if (Log.isLoggable(tag, level)) {
            // With a null message only the stack trace is logged, avoiding a leading "null";
            // otherwise message and trace are joined by LINE_SEPARATOR, the same rule the
            // v/d/i/w/e overloads with a Throwable follow.
            if (msg == null){
                printlnWrapper(level, tag, Log.getStackTraceString(tr));
            }
            else{
                printlnWrapper(level, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
            }
        }
    }

    public static void v(String tag, String msg) {
        printlnWrapper(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (msg == null){
            printlnWrapper(Log.VERBOSE, tag, Log.getStackTraceString(tr));
        }
        else{
            printlnWrapper(Log.VERBOSE, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
        }
    }

    public static void d(String tag, String msg) {
        printlnWrapper(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (msg == null){
            printlnWrapper(Log.DEBUG, tag, Log.getStackTraceString(tr));
        }
        else{
            printlnWrapper(Log.DEBUG, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
        }
    }

    public static void i(String tag, String msg) {
        printlnWrapper(Log.INFO, tag, msg);
    }

    public static void i(String tag,String msg,Throwable tr) {
        if (msg == null){
            printlnWrapper(Log.INFO, tag, Log.getStackTraceString(tr));
        }
        else{
            printlnWrapper(Log.INFO, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
        }
    }

    public static void w(String tag, String msg) {
        printlnWrapper(Log.WARN, tag, msg);
    }

    public static void w(String tag,String msg,Throwable tr) {
        if (msg == null){
            printlnWrapper(Log.WARN, tag, Log.getStackTraceString(tr));
        }
        else{
            printlnWrapper(Log.WARN, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
        }
    }

    public static void e(String tag,String msg) {
        printlnWrapper(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (msg == null){
            printlnWrapper(Log.ERROR, tag, Log.getStackTraceString(tr));
        }
        else {
            printlnWrapper(Log.ERROR, tag, msg + LINE_SEPARATOR + Log.getStackTraceString(tr));
        }
    }


    /**
     * Formats the text, optionally adds the caller-location header as its own first line, then
     * logs each non-empty line at DEBUG between the two frame lines, so a multi-line payload
     * appears as one framed block.
     */
    public static void json(String tag, String message) {
        String json = prettyFormatJson(message);
        if (hasExtraFeature()){
            // Index 4 rather than printlnWrapper's 5 because json calls wrapperContent directly,
            // leaving one frame fewer between the stack capture and the caller.
            String[] content = wrapperContent(4, tag, json);
            tag = content[0];
            String body = content[1];
            json = content[2] + LINE_SEPARATOR + body;
        }
        printLine(Log.DEBUG, tag, true);
        // Empty pieces are skipped below so blank lines do not print as bare frame markers.
        String[] lines = TextUtils.split(json, LINE_SEPARATOR);
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                println(Log.DEBUG, tag, "║ " + line);
            }
        }
        printLine(Log.DEBUG, tag, false);
    }

    /**
     * Chooses a parser by the first character, "{" for an object and "[" for an array; anything
     * else, including text with leading whitespace, comes back unchanged. Null gives "null", empty
     * gives EMPTY_STRING, and a parse failure falls through to return the input as-is.
     */
    public static String prettyFormatJson(String jsonobj){
        try {
            if (jsonobj == null) {
                return String.valueOf(jsonobj);
            } else {
                String jsonStr = String.valueOf(jsonobj);
                if (jsonStr.isEmpty()) {
                    return EMPTY_STRING;
                } else if (jsonStr.startsWith("{")) {
                    Object json = JSON.parseObject(jsonStr);
                    // The second argument true asks fastjson for indented output.
                    return JSON.toJSONString(json, true);
                } else if (jsonStr.startsWith("[")) {
                    Object json2 = JSON.parseArray(jsonStr);
                    return JSON.toJSONString(json2, true);
                } else {
                    //Should be xml we will return unformatted.
                    return jsonStr;
                }
            }
        }catch (Exception e){
            //Do nothing
        }

        return String.valueOf(jsonobj);
    }

    /**
     * Same framed, line-by-line DEBUG output as json, built on the XML pretty-printer instead.
     */
    public static void xml(String tag, String xml) {
        xml = prettyFormatXML(xml);
        if(hasExtraFeature())
        {
            String[] content = wrapperContent(4, tag, xml);
            tag = content[0];
            String body = content[1];
            xml = content[2] + LINE_SEPARATOR + body;
        }
        printLine(Log.DEBUG, tag, true);
        String[] lines = TextUtils.split(xml, LINE_SEPARATOR);
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                println(Log.DEBUG, tag, "║ " + line);
            }
        }
        printLine(Log.DEBUG, tag, false);
    }

    /**
     * Parses the UTF-8 bytes into a DOM, drops whitespace-only text nodes, then re-serializes with
     * indentation and an XML declaration. Null gives "null", empty gives EMPTY_STRING, and any
     * parse or transform error returns the input unchanged.
     */
    public static String prettyFormatXML(String xml) {
        try {
            if (xml == null) {
                return String.valueOf(xml);
            }
            if (xml.isEmpty()) {
                return EMPTY_STRING;
            }
            StringWriter stringWriter = null;
            ByteArrayInputStream byteArrayInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(xml.getBytes(XML_CHARSET));
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Refuse DOCTYPE declarations so no external entities get resolved
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException ignored) {
                    // Feature not supported by this parser
                }
                Document document = documentBuilderFactory.newDocumentBuilder()
                                                          .parse(new InputSource(byteArrayInputStream));
                // normalize merges adjacent text nodes so each whitespace run is a single node for
                // the XPath query below.
                document.getDocumentElement().normalize();
                XPath xPath = XPathFactory.newInstance().newXPath();
                // Selects every text node holding only whitespace; removing them keeps the input's
                // own layout from mixing with the transformer's indentation.
                NodeList nodeList = (NodeList) xPath.evaluate("//text()[normalize-space()='']",
                        document, XPathConstants.NODESET);

                for (int i = 0; i < nodeList.getLength(); ++i) {
                    Node node = nodeList.item(i);
                    node.getParentNode().removeChild(node);
                }

                Transformer transformer = SAXTransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, XML_CHARSET.name());
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                // Indent width is set through the Apache xslt extension property, since INDENT
                // alone only switches indentation on.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount",
                        String.valueOf(XML_INDENT));

                Source source = new DOMSource(document);
                stringWriter = new StringWriter();
                Result result = new StreamResult(stringWriter);
                transformer.transform(source, result);
                return stringWriter.getBuffer().toString();
            } catch (Exception e) {
                return xml;
            } finally {
                // Both streams are in-memory; closing them here covers both the formatted return
                // and the fallback return.
                Util.closeQuietly(byteArrayInputStream);
                Util.closeQuietly(stringWriter);
            }
        }catch (Exception ex){
            //Do nothing...
        }
        return String.valueOf(xml);
    }


    /**
     * When the extra feature is on, replaces an empty tag with the caller's file name and prefixes
     * the message with the caller-location header, with no separator between them. Depth 5 counts
     * past the stack-capture frames, wrapperContent, this method and the public level method to
     * land on their caller.
     */
    private static final void printlnWrapper(int priority, String tag,String msg) {
        if(hasExtraFeature()){
            String[] content = wrapperContent(5, tag, msg);
            tag = content[0];
            String objectsString = content[1];
            msg = content[2] + objectsString;
        }
        println(priority,tag ,msg);
    }

    /**
     * Needs at least one object, since an empty call fails on objects[0]. One object gives its
     * String.valueOf; two or more give a leading separator and one line each, e.g. ("a", 5) gives
     * "\nParam[0] = a\nParam[1] = 5\n".
     */
    public static /* varargs */ String getObjectsString(Object ... objects) {
        if (objects.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(LINE_SEPARATOR);
            int i = 0;
            while (i < objects.length) {
                Object object = objects[i];
                builder.append(PARAM).append("[").append(i).append("]").append(" = ").append(String.valueOf(object)).append(LINE_SEPARATOR);
                ++i;
            }
            return builder.toString();
        }
        return String.valueOf(objects[0]);
    }

    /**
     * Returns {tag, message text, location header}: the tag falls back to the caller's file name
     * when empty, and the header reads like "[ (Foo.java:42)#bar ] ".
     */
    private static /* varargs */ String[] wrapperContent(int stackTraceIndex, String tag, Object ... objects) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String callerClassName = trace[stackTraceIndex].getFileName();
        String callerMethodName = trace[stackTraceIndex].getMethodName();
        int callerLineNumber = trace[stackTraceIndex].getLineNumber();

        StringBuilder builder = new StringBuilder();
        builder.append("[ ")
                .append("(").append(callerClassName).append(":").append(callerLineNumber).append(")#").append(callerMethodName)
                .append(" ] ");

        // Null only when the array itself is null; printlnWrapper, json and xml each pass a single
        // String, so objects is a one-element array on those paths.
        String msg = (objects == null) ? NULL_TIPS : getObjectsString(objects);

        return new String[]{TextUtils.isEmpty(tag) ? callerClassName: tag, msg, builder.toString()};
    }
}
