package com.lanviza.http;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * The fields of one request: text fields, sent in the query or as a form, and stream fields, which
 * make a POST body multipart.
 */
public class RequestParams {

    private final Map<String, String> textParams = new LinkedHashMap<String, String>();
    private final Map<String, StreamParam> streamParams = new LinkedHashMap<String, StreamParam>();

    private static final class StreamParam {
        final InputStream stream;
        final String name;
        final String contentType;

        StreamParam(InputStream stream, String name, String contentType) {
            this.stream = stream;
            this.name = name;
            this.contentType = contentType;
        }
    }

    /**
     * A null key or value leaves the params unchanged.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            textParams.put(key, value);
        }
    }

    public void add(String key, String value) {
        put(key, value);
    }

    public void put(String key, InputStream stream, String name, String contentType) {
        if (key != null && stream != null) {
            streamParams.put(key, new StreamParam(stream, name, contentType));
        }
    }

    public void putStream(String key, InputStream stream, String name) {
        put(key, stream, name, null);
    }

    public void putStream(String key, InputStream stream) {
        put(key, stream, null, null);
    }

    public void putFile(String key, InputStream stream, String name, String contentType) {
        put(key, stream, name, contentType);
    }

    public void remove(String key) {
        textParams.remove(key);
        streamParams.remove(key);
    }

    List<NameValuePair> getTextParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : textParams.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }

    /**
     * The text fields URL-encoded, as in a query string.
     */
    public String getParamString() {
        return URLEncodedUtils.format(getTextParams(), "UTF-8");
    }

    /**
     * A form body, or a multipart body when a stream field is present.
     */
    public HttpEntity getEntity() {
        if (streamParams.isEmpty()) {
            return new UrlEncodedFormEntity(getTextParams(), ContentType.APPLICATION_FORM_URLENCODED.getCharset());
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Map.Entry<String, String> entry : textParams.entrySet()) {
            builder.addTextBody(entry.getKey(), entry.getValue(), ContentType.create("text/plain", "UTF-8"));
        }
        for (Map.Entry<String, StreamParam> entry : streamParams.entrySet()) {
            StreamParam param = entry.getValue();
            ContentType type = param.contentType != null ? ContentType.create(param.contentType) : ContentType.APPLICATION_OCTET_STREAM;
            builder.addBinaryBody(entry.getKey(), param.stream, type, param.name != null ? param.name : "nofilename");
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return getParamString();
    }
}
