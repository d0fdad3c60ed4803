package com.evnonex.codescanner.domain.knowledgebasecatalog.dbbacked.fips.model;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * One condition of a FIPS violation rule. A non-null valueNumber makes it a numeric comparison;
 * otherwise valueString is compared as text.
 */
public record FipsViolationCondition(
        String attribute,
        String operator,
        BigDecimal valueNumber,
        String valueString,
        String unit) {

    public FipsViolationCondition {
        attribute = Objects.requireNonNull(attribute, "attribute is required");
        operator = Objects.requireNonNull(operator, "operator is required");
        // valueNumber stays null for text conditions; the text value and unit become "" when
        // absent.
        valueString = valueString == null ? "" : valueString;
        unit = unit == null ? "" : unit;
    }
}
