/*
 * Adds a "property" operator to the parser, which replaces a property name on the stack with that
 * property's current value.
 */
package io.rollout.properties.roxx;

import io.rollout.properties.CustomPropertiesRepository;
import io.rollout.properties.CustomProperty;
import io.rollout.roxx.Parser;

public class PropertiesExtensions {
    private Parser parser;
    private CustomPropertiesRepository customPropertiesRepository;

    public PropertiesExtensions(Parser parser, CustomPropertiesRepository customPropertiesRepository) {
        this.parser = parser;
        this.customPropertiesRepository = customPropertiesRepository;
    }

    public void extend() {
        // The repository is searched when an expression is evaluated, not here, so properties
        // added after extend are still found.
        parser.addOperator("property", (evalParser, stack, context) -> {
            // A non-String on top of the stack makes this cast throw ClassCastException.
            String propertyName = (String) stack.pop();
            CustomProperty property = customPropertiesRepository.getCustomProperty(propertyName);
            // The value is computed for the evaluation's context. An unknown name or a null
            // value pushes UNDEFINED.
            Object value = property == null ? null : property.getValue(context);
            stack.push(value == null ? Parser.UNDEFINED : value);
        });
    }
}
