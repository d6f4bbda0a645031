/*
 * Stand-in for com.github.piotrkot:mustache, which no reachable registry serves. Only the members
 * this project calls are here; rendering is handed on to mustache.java, with HTML escaping off
 * because the values go into Turtle, SQL and data files.
 */
package com.github.piotrkot.mustache;

import com.github.mustachejava.DefaultMustacheFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Mustache {

    private final String template;

    public Mustache(String template) {
        this.template = template;
    }

    public Mustache(InputStream stream) throws IOException {
        this(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Renders the template with the given values; a variable the map lacks renders empty.
     */
    public String supply(Map<CharSequence, Object> values) {
        Map<String, Object> scope = new HashMap<>();
        values.forEach((key, value) -> scope.put(key.toString(), value));
        DefaultMustacheFactory factory = new DefaultMustacheFactory() {
            @Override
            public void encode(String value, Writer writer) {
                try {
                    writer.write(value);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        StringWriter writer = new StringWriter();
        factory.compile(new StringReader(template), "template").execute(writer, scope);
        return writer.toString();
    }
}
