/*
 * Translates a SQL WHERE clause into condition strings of the form Q_field_type_op=value, joined
 * with AND and OR. parseToExpression wraps the clause in a dummy SELECT so JSqlParser can parse
 * it, then buildConditionString walks the expression tree recursively. Each comparison looks up
 * its SQL column name, ignoring case, in the SQLFieldInfoMap list. A match supplies the output
 * field name and a type code (S, N or D). Without a match, the column name is kept and the type is
 * guessed from the literal. Unsupported nodes yield empty strings, which the AND and OR combiners
 * drop.
 */
package com.garralin.adf.dms.common.sql;

import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.List;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsListVisitorAdapter;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;

public class SQLQueryToExpression {

    /**
     * Parse errors propagate to the caller. For example, with no mappings, "name = 'a' AND age >
     * 3" becomes "Q_name_S_EQ='a' AND Q_age_N_GT=3".
     */
    public static String parseToExpression(String whereClause, List<SQLFieldInfoMap> fieldInfoMaps) throws Exception {
        // The SELECT and FROM parts only carry the clause into the parser, and only the WHERE
        // expression is used afterwards.
        String sql = "SELECT * FROM table WHERE " + whereClause;
        Select select = (Select) CCJSqlParserUtil.parse(sql);
        PlainSelect plainSelect = (PlainSelect) select.getSelectBody();
        Expression where = plainSelect.getWhere();

        return buildConditionString(where, fieldInfoMaps);
    }

    private static String buildConditionString(Expression expression,  List<SQLFieldInfoMap> fieldInfoMaps) {
        if (expression == null) {
            return "";
        }
        if (expression instanceof AndExpression) {
            AndExpression and = (AndExpression) expression;
            String left = buildConditionString(and.getLeftExpression(), fieldInfoMaps);
            String right = buildConditionString(and.getRightExpression(), fieldInfoMaps);
            // An empty side is dropped, so if the left operand is an unsupported node, only the
            // right condition remains.
            return combineWithAnd(left, right);
        }
        else if (expression instanceof OrExpression) {
            OrExpression or = (OrExpression) expression;
            String left = buildConditionString(or.getLeftExpression(), fieldInfoMaps);
            String right = buildConditionString(or.getRightExpression(), fieldInfoMaps);
            return combineWithOr(left, right);
        }
        else if (expression instanceof Parenthesis) {
            Parenthesis paren = (Parenthesis) expression;
            String content = buildConditionString(paren.getExpression(), fieldInfoMaps);
            return "(" + content + ")";
        }
        else if (expression instanceof EqualsTo) {
            // The six comparison operators map to the codes EQ, NE, GT, GE, LT and LE through the
            // shared overload below.
            return formatCondition("Q", (EqualsTo) expression, "EQ", fieldInfoMaps);
        }
        else if (expression instanceof NotEqualsTo) {
            return formatCondition("Q", (NotEqualsTo) expression, "NE", fieldInfoMaps);
        }
        else if (expression instanceof GreaterThan) {
            return formatCondition("Q", (GreaterThan) expression, "GT", fieldInfoMaps);
        }
        else if (expression instanceof GreaterThanEquals) {
            return formatCondition("Q", (GreaterThanEquals) expression, "GE", fieldInfoMaps);
        }
        else if (expression instanceof MinorThan) {
            return formatCondition("Q", (MinorThan) expression, "LT", fieldInfoMaps);
        }
        else if (expression instanceof MinorThanEquals) {
            return formatCondition("Q", (MinorThanEquals) expression, "LE", fieldInfoMaps);
        }
        else if (expression instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) expression;
            String field = getColumnName(like.getLeftExpression());
            String rawValue = getRawValue(like.getRightExpression());
            // The operator is chosen from the SQL text of the pattern, quotes included, before the
            // wildcards are stripped.
            String operator = determineLikeOperator(like.getRightExpression().toString());

            if (like.isNot()) {
                // NOT LIKE gives codes such as NOTLK.
                operator = "NOT" + operator;
            }

            // 去掉通配符%，字符串值带有引号
            if (rawValue.startsWith("'%")) {
                // Only one leading and one trailing % are removed, so "'%abc%'" becomes "'abc%'"
                // here and then "'abc'" below, while inner % and _ characters stay.
                rawValue = "'" + rawValue.substring(2);
            } else if (rawValue.startsWith("%")) {
                rawValue = rawValue.substring(1);
            }
            if (rawValue.length() > 1 && rawValue.endsWith("%'")) {
                rawValue = rawValue.substring(0, rawValue.length() - 2) + "'";
            } else if (rawValue.endsWith("%")) {
                rawValue = rawValue.substring(0, rawValue.length() - 1);
            }

            //从sql的字段名映射到表达式字段名
            String finalField = field;
            SQLFieldInfoMap fieldInfoMap = fieldInfoMaps.stream().filter(f -> f.getSqlFieldName().equalsIgnoreCase(finalField)).findFirst().orElse(null);
            String fieldType;
            if (fieldInfoMap == null) {
                // Without a mapping, the type comes from the pattern literal, which is S for a
                // string.
                fieldType = getFieldType(like.getRightExpression());
            } else {
                field = fieldInfoMap.getExpressionFieldName();
                fieldType = getFieldType(fieldInfoMap.getFieldType());
            }

            return formatCondition("Q", field, fieldType, operator, rawValue);
        }
        else if (expression instanceof Between) {
            Between between = (Between) expression;
            String field = getColumnName(between.getLeftExpression());
            String from = getRawValue(between.getBetweenExpressionStart());
            String to = getRawValue(between.getBetweenExpressionEnd());

            String finalField = field;
            SQLFieldInfoMap fieldInfoMap = fieldInfoMaps.stream().filter(f -> f.getSqlFieldName().equalsIgnoreCase(finalField)).findFirst().orElse(null);
            String fieldType;
            if (fieldInfoMap == null) {
                // Without a mapping, the type is taken from the start value alone.
                fieldType = getFieldType(between.getBetweenExpressionStart());
            } else {
                field = fieldInfoMap.getExpressionFieldName();
                fieldType = getFieldType(fieldInfoMap.getFieldType());
            }

            if (between.isNot()) {
                // NOT BETWEEN becomes "below from OR above to" in parentheses, so "x NOT BETWEEN 1
                // AND 5" gives "(Q_x_N_LT=1 OR Q_x_N_GT=5)".
                return "(" + combineWithOr(formatCondition("Q", field, fieldType, "LT", from),
                        formatCondition("Q", field, fieldType, "GT", to)) + ")";
            }
            String left = formatCondition("Q", field, fieldType, "GE", from);
            String right = formatCondition("Q", field, fieldType, "LE", to);
            // "x BETWEEN 1 AND 5" gives "Q_x_N_GE=1 AND Q_x_N_LE=5".
            return combineWithAnd(left, right);
        }
        else if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            String field = getColumnName(in.getLeftExpression());
            String operator = in.isNot() ? "NOTIN" : "IN";
            String values = getInValues(in);

            String finalField = field;
            SQLFieldInfoMap fieldInfoMap = fieldInfoMaps.stream().filter(f -> f.getSqlFieldName().equalsIgnoreCase(finalField)).findFirst().orElse(null);
            String fieldType;
            if (fieldInfoMap == null) {
                // Without a mapping, the first listed value decides the type: "1,2" gives N, and
                // "'a','b'" gives S because the quotes make number parsing fail.
                fieldType = getFieldTypeFromFirstInValue(values);
            } else {
                field = fieldInfoMap.getExpressionFieldName();
                fieldType = getFieldType(fieldInfoMap.getFieldType());
            }

            // "id IN (1,2)" gives "Q_id_N_IN=1,2".
            return formatCondition("Q", field, fieldType, operator, values);
        }
        else if (expression instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) expression;
            String operator = isNull.isNot() ? "NOTNULL" : "NULL";
            // No mapping lookup is done here, so the SQL column name is kept, the type is S and
            // the value is empty, giving e.g. "Q_x_S_NULL=".
            return formatCondition("Q", getColumnName(isNull.getLeftExpression()), "S", operator, "");
        }
        // Any node type not handled above contributes nothing to the result.
        return "";
    }

    // 使用AND组合
    private static String combineWithAnd(String left, String right) {
        // When both sides are empty, the result is empty.
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        return left + " AND " + right;
    }


    // 使用OR组合
    private static String combineWithOr(String left, String right) {
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        return left + " OR " + right;
    }

    /**
     * This overload serves the six plain comparisons. The left side gives the column, and the
     * first case-insensitive mapping match replaces both the field name and the type guessed from
     * the right-hand literal.
     */
    private static String formatCondition(String connector, ComparisonOperator comp, String operator,  List<SQLFieldInfoMap> fieldInfoMaps) {
        String field = getColumnName(comp.getLeftExpression());

        String finalField = field;
        SQLFieldInfoMap fieldInfoMap = fieldInfoMaps.stream().filter(f -> f.getSqlFieldName().equalsIgnoreCase(finalField)).findFirst().orElse(null);
        String fieldType;
        if (fieldInfoMap == null) {
            fieldType = getFieldType(comp.getRightExpression());
        } else {
            field = fieldInfoMap.getExpressionFieldName();
            fieldType = getFieldType(fieldInfoMap.getFieldType());
        }

        return formatCondition(connector, field, fieldType, operator, getRawValue(comp.getRightExpression()));
    }

    private static String formatCondition(String connector, String field, String fieldType, String operator, String value) {
        // For example, ("Q", "age", "N", "GT", "3") gives "Q_age_N_GT=3".
        return String.format("%s_%s_%s_%s=%s",
                connector, field, fieldType, operator, value);
    }

    private static String getColumnName(Expression expr) {
        if (expr instanceof Column) {
            return ((Column) expr).getColumnName();
        }
        // A left side that is not a plain column, such as a function call, is used as its SQL
        // text.
        return expr.toString();
    }

    private static String getRawValue(Expression expr) {
        if (expr instanceof StringValue) {
            // String literals are wrapped in single quotes again, so downstream values keep quotes
            // that mark them as text.
            return "'" + ((StringValue) expr).getValue() + "'";
        } else if (expr instanceof LongValue) {
            return String.valueOf(((LongValue) expr).getValue());
        } else if (expr instanceof DoubleValue) {
            return String.valueOf(((DoubleValue) expr).getValue());
        } else if (expr instanceof JdbcParameter) {
            // A JDBC parameter is kept as a bare "?".
            return "?";
        } else if (expr instanceof Column) {
            return ((Column) expr).getColumnName();
        }  else if (expr instanceof DateValue) {
            // 日期类型
            return "'" + ((DateValue) expr).getValue().toString() + "'";
        } else if (expr instanceof TimestampValue) {
            // 时间戳类型
            return "'" + ((TimestampValue) expr).getValue().toString() + "'";
        } else if (expr instanceof TimeValue) {
            // 时间类型
            return "'" + ((TimeValue) expr).getValue().toString() + "'";
        } else {
            // Any other expression falls back to its SQL text.
            return expr.toString();
        }
    }

    /**
     * Only integer and decimal literals give N. The D code never comes from a literal; it only
     * comes from a mapped DateTime field.
     */
    private static String getFieldType(Expression expr) {
        if (expr instanceof StringValue) {
            return "S";
        } else if (expr instanceof DateValue) {
            // 日期类型
            return "S";
        } else if (expr instanceof TimestampValue) {
            // 时间戳类型
            return "S";
        } else if (expr instanceof TimeValue) {
            // 时间类型
            return "S";
        } else if (expr instanceof LongValue) {
            return "N";
        } else if (expr instanceof DoubleValue) {
            return "N";
        } else if (expr instanceof JdbcParameter) {
            return "S";
        } else {
            return "S";
        }
    }


    // 辅助方法：分析LIKE表达式的原始模式

    private static String determineLikeOperator(String originalValue) {
        // The checks run on quoted literal text: "'%abc%'" gives LK, "'%abc'" gives RHK and
        // "'abc%'" gives LFK. Anything else, such as a parameter, falls to LK.
        if (originalValue.startsWith("'%") && originalValue.endsWith("%'")) {
            return "LK";
        } else if (originalValue.startsWith("'%")) {
            return "RHK";
        } else if (originalValue.endsWith("%'")) {
            return "LFK";
        } else {
            // 其他模式默认映射为包含
            return "LK";
        }
    }

    /**
     * Values are joined with commas in list order, each formatted by getRawValue.
     */
    private static String getInValues(InExpression in) {
        if (in.getRightItemsList() == null) {
            return "";
        }

        final StringBuilder sb = new StringBuilder();
        // Only a plain expression list is visited, so other item list kinds leave the builder
        // empty and the value becomes "".
        in.getRightItemsList().accept(new ItemsListVisitorAdapter() {
            @Override
            public void visit(ExpressionList expressionList) {
                for (Expression expr : expressionList.getExpressions()) {
                    // A comma goes before every value except the first.
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(getRawValue(expr));
                }
            }
        });
        return sb.toString();
    }

    private static String getFieldTypeFromFirstInValue(String values) {
        if (values.isEmpty()) {
            return "S";
        }

        // Splitting on commas would also break a quoted value that contains a comma, but only the
        // first piece is used to choose the type.
        String firstValue = values.split(",")[0];
        try {
            Double.parseDouble(firstValue);
            return "N";
        } catch (NumberFormatException e) {
            return "S";
        }
    }

    private static String getFieldType(FieldType fieldType) {
        // Short, Int, Long, Float and Double map to N, DateTime maps to D, and String and every
        // other type map to S.
        switch (fieldType) {
            case String:
                return "S";
            case Short:
            case Int:
            case Long:
            case Float:
            case Double:
                return "N";
            case DateTime:
                return "D";
            default:
                return "S";
        }
    }
}
