// Stand-in for the Mapbox Maps SDK 9 (style expressions): the real SDK's style classes need native
// code that ships only for Android devices, so this build uses its own. An expression keeps its
// operator and arguments; toString gives its JSON array form.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) { return new Expression("get", key); }
    public static Expression literal(String value) { return new Expression(null, value); }
    public static Expression toColor(Expression input) { return new Expression("to-color", input); }
    public static Expression concat(Expression... input) { return new Expression("concat", (Object[]) input); }
    public static Stop stop(Object stop, Object value) { return new Stop(stop, value); }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>(Arrays.asList(input, defaultOutput));
        for (Stop stop : stops) {
            args.add(stop.input);
            args.add(stop.output);
        }
        return new Expression("step", args.toArray());
    }

    @Override
    public String toString() {
        if (operator == null) return json(arguments[0]);
        StringBuilder sb = new StringBuilder("[").append(json(operator));
        for (Object arg : arguments) sb.append(", ").append(json(arg));
        return sb.append("]").toString();
    }

    private static String json(Object value) {
        if (value instanceof String) return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(value);
    }

    /** One input/output pair of a step expression. */
    public static class Stop {
        private final Object input;
        private final Object output;

        Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
