/*
 * Checks SQLQueryExpressionParser.parse on ';'-separated filters of the form
 * prefix_field_type_operator=value. Each test asserts both the WHERE text with '?' placeholders
 * and the bound values in placeholder order.
 */
package com.garralin.adf.dms.common.sql;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Filter strings of the chart data queries turned into WHERE text with placeholders and their values. */
class SQLQueryExpressionParserTest {

    @Test
    void clausesBecomePlaceholdersWithValuesInOrder() {
        SQLQueryWhereClause clause = SQLQueryExpressionParser.parse("Q_name_S_LK=ab;QOR_code_S_IN=1,2,3;Q_area_N_GE=2.5");
        // The QOR clause is joined with or and the following Q clause with and. Each clause text
        // ends in a space, hence the doubled spaces.
        assertThat(clause.getWhere()).isEqualTo("name like ?  or code in (?,?,?)  and area >= ? ");
        // LK wraps the value in % for a contains match. S values stay strings, while the N value
        // becomes the Double 2.5.
        assertThat(clause.getValues()).containsExactly("%ab%", "1", "2", "3", 2.5);
    }

    @Test
    void numericInListGivesOneValuePerItem() {
        SQLQueryWhereClause clause = SQLQueryExpressionParser.parse("Q_pop_N_IN=1,2");
        assertThat(clause.getWhere()).isEqualTo("pop in (?,?) ");
        // For an N field each IN item gets its own placeholder and is converted to Double.
        assertThat(clause.getValues()).containsExactly(1.0, 2.0);
    }

    @Test
    void bracketOnlyPartsCloseAGroupWithoutValues() {
        // The closing ")" part after the last ';' holds no expression, so it only ends the group.
        SQLQueryWhereClause clause = SQLQueryExpressionParser.parse("(Q_a_S_EQ=1;Q_b_S_NE=2;)");
        assertThat(clause.getWhere()).isEqualTo("(a = ?  and b != ? )");
        assertThat(clause.getValues()).containsExactly("1", "2");
    }

    @Test
    void fieldListDecidesNamesAndTypesAndDropsUnknownFields() {
        FieldDTO year = new FieldDTO();
        year.setName("nian");
        year.setAliasName("年份");
        year.setFieldType(FieldType.Int.getValue());
        // The separators here are '!' and '='. The alias 年份 maps to column nian, and the Int field
        // type turns "2020" into 2020.0 despite the S in the text; the unknown field drops out
        // with its value.
        SQLQueryWhereClause clause = SQLQueryExpressionParser.parse("Q!年份!S!EQ=2020;Q!missing!S!EQ=x", "!", "=",
                Collections.singletonList(year));
        assertThat(clause.getWhere()).isEqualTo("nian = ? ");
        assertThat(clause.getValues()).containsExactly(2020.0);
    }

    @Test
    void malformedExpressionsAreRefused() {
        // A missing operator and value, a hyphen in the field name and an unknown operator each
        // throw. The last message names the operator.
        assertThatThrownBy(() -> SQLQueryExpressionParser.parse("Q_name_S")).hasMessageContaining("表达式不正确");
        assertThatThrownBy(() -> SQLQueryExpressionParser.parse("Q_na-me_S_EQ=1")).hasMessageContaining("表达式不正确");
        assertThatThrownBy(() -> SQLQueryExpressionParser.parse("Q_name_S_XX=1")).hasMessageContaining("XX");
        assertThat(SQLQueryExpressionParser.parse(" ").getValues()).isEmpty();
        // A null input gives a null WHERE text; it is wrapped in a list so containsNull can assert
        // it.
        assertThat(Arrays.asList(SQLQueryExpressionParser.parse(null).getWhere())).containsNull();
    }
}
