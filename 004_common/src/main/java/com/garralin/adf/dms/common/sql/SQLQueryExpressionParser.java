/*
 * Turns a compact filter string into a parameterized SQL where fragment plus its ordered bind
 * values. parse splits the string on semicolons, hands each segment to parseExpression, joins the
 * fragments and values in segment order, and trims one leading connector. parseExpression reads
 * the connector, field, type code, operator and value from a segment, can check the field against
 * a field list, and maps the operator to a SQL comparison with '?' placeholders. getVal then turns
 * the value text into strings, dates, timestamps or doubles, one per placeholder. The class holds
 * no state and every method is static.
 */
package com.garralin.adf.dms.common.sql;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SQLQueryExpressionParser {

    /**
     * Uses '_' between the four parts, '=' between operator and value, and no field list, so field
     * names are only checked for allowed characters and each segment's own type code is used.
     */
    public static SQLQueryWhereClause parse(String expression){
        return parse(expression,"_","=",null);
    }

    /**
     * Example: 'Q_age_N_GT=18;QOR_name_S_LK=ab' gives the where text 'age > ?  or name like ? '
     * with values [18.0, '%ab%'] once the leading ' and ' is removed.
     */
    public static SQLQueryWhereClause parse(String expression,String connectSeparator,String valueSeparator,List<FieldDTO> fields){
        SQLQueryWhereClause queryWhereClause = new SQLQueryWhereClause();
        if(StringUtil.isEmptyOrWhiteSpace(expression)){
            // Blank input returns a clause whose where and values were never set.
            return queryWhereClause;
        }
        // Semicolons separate segments whatever separators are passed, so a value cannot contain
        // ';'.
        String[] exps = expression.split(";");
        String where="";
        List<Object> objs = new ArrayList<>();
        for (String exp : exps) {
            if(!StringUtil.isEmptyOrWhiteSpace(exp)){
                SQLQueryWhereClause res = parseExpression(exp,connectSeparator,valueSeparator,fields);
                // A null result means the field was not in the fields list, and that segment adds
                // neither text nor values.
                if(res!=null){
                    where+=res.getWhere();
                    objs.addAll(res.getValues());
                }
            }
        }
        // Connector text is placed before any opening bracket, so a clause that starts with ' and
        // (' is also trimmed to start at '('.
        if(where.startsWith(" and "))
            where = where.substring(" and ".length());
        else if(where.startsWith(" or "))
            where = where.substring(" or ".length());

        queryWhereClause.setWhere(where);
        queryWhereClause.setValues(objs);

        return queryWhereClause;
    }

    /**
     * Returns the clause for one segment, or null when a field list is given and has no such
     * field. Throws RuntimeException when the segment is malformed or the operator is unknown.
     */
    private static SQLQueryWhereClause parseExpression(String expression,String connectSeparator,String valueSeparator,
                                                       List<FieldDTO> fields){
        String where="";
        String frontBracket="";
        String backBracket="";
        // Opening brackets are peeled off here and placed after the connector, so '((Q_a_N_EQ=1'
        // yields ' and ((a = ? '.
        while (expression.startsWith("(")){
            frontBracket+="(";
            expression = expression.substring(1);
        }

        // Closing brackets are found only after any opening ones and go before the connector, so
        // ')QA_b_N_EQ=2' closes the earlier group as ') and b = ? '.
        while (expression.startsWith(")")){
            backBracket+=")";
            expression = expression.substring(1);
        }
        where+=backBracket;
        SQLQueryWhereClause queryWhereClause = new SQLQueryWhereClause();
        // A segment made only of brackets, such as ')', adds just its closing brackets and no
        // values.
        if(expression.length()==0){
            queryWhereClause.setWhere(where);
            return queryWhereClause;
        }
        //查询参数，包括逻辑运算符和表达式
        connectSeparator = connectSeparator.replaceAll("([\\\\$&+,:;=?@#|'<>.^*()%!-])","\\\\$1");
        // The replaceAll above puts a backslash before each listed regex metacharacter, so the
        // separator is matched literally. Limit 4 leaves later separators inside the last part, so
        // 'Q_a_S_EQ=x_y' keeps the value 'x_y'.
        String[] splits = expression.split(connectSeparator,4);
        if(splits.length!=4){
            throw new RuntimeException("表达式不正确："+expression);
        }

        String connect = splits[0];
        String fieldName = splits[1];
        String fieldType = splits[2];

        //判断字段是否存在
        if(fields!=null){
            // A name matches case-insensitively and an alias only exactly, and the first match
            // wins. An alias match swaps in the real column name. The declared type replaces the
            // segment's code, but for DateTime the segment still picks between D and DT.
            boolean exist = false;
            for (FieldDTO fld : fields) {
                if(fieldName.equalsIgnoreCase(fld.getName())){
                    exist = true;
                    fieldType = getFieldTypeStr(FieldType.getByValue(fld.getFieldType()),fieldType);
                    break;
                }
                else if(fieldName.equals(fld.getAliasName())){
                    exist = true;
                    fieldName = fld.getName();
                    fieldType = getFieldTypeStr(FieldType.getByValue(fld.getFieldType()),fieldType);
                    break;
                }
            }
            if(!exist){
               System.out.println(String.format("过滤条件[%s]字段[%s]不存在，跳过",expression,fieldName));
               return null;
            }
        }
        else if(!isFieldIdentifier(fieldName)){
            // Without a field list the name goes into the SQL text as written, so it may hold only
            // letters, digits, '_' and '.'.
            throw new RuntimeException("表达式不正确："+expression);
        }

        //表达式的比较符和值
        valueSeparator = valueSeparator.replaceAll("([\\\\$&+,:;=?@#|'<>.^*()%!-])","\\\\$1");
        // Limit 2 splits at the first value separator only, so the value itself may contain '='.
        String[] operator_value = splits[3].split(valueSeparator,2);
        if(operator_value.length!=2){
            throw new RuntimeException("表达式不正确："+expression);
        }
        String operator = operator_value[0];
        String val = operator_value[1];

        // Any other connector adds no ' and ' or ' or ' text.
        if("Q".equals(connect)||"QA".equals(connect))
        {
            where += " and ";
        }
        else if("QOR".equals(connect))
        {
            where += " or ";
        }

        where+=frontBracket;

        where+=fieldName;
        // Operators are matched case-insensitively. LK, LFK and RHK all become 'like ?' and differ
        // only in where getVal puts '%'.
        if(operator.equalsIgnoreCase("EQ"))
        {
            where+=" = ? ";
        }
        else if(operator.equalsIgnoreCase("NE"))
        {
            where+=" != ? ";
        }
        else if(operator.equalsIgnoreCase("LK"))
        {
            where+=" like ? ";
        }
        else if(operator.equalsIgnoreCase("LFK"))
        {
            where+=" like ? ";
        }
        else if(operator.equalsIgnoreCase("RHK"))
        {
            where+=" like ? ";
        }
        else if(operator.equalsIgnoreCase("LT"))
        {
            where+=" < ? ";
        }
        else if(operator.equalsIgnoreCase("GT"))
        {
            where+=" > ? ";
        }
        else if(operator.equalsIgnoreCase("LE"))
        {
            where+=" <= ? ";
        }
        else if(operator.equalsIgnoreCase("GE"))
        {
            where+=" >= ? ";
        }
        else if(operator.equalsIgnoreCase("IN"))
        {
            // The placeholder count comes from the same comma split that getVal uses, so
            // 'IN=1,2,3' gives 'in (?,?,?)' and three values. String.split drops trailing empty
            // items, so '1,2,' counts two.
            String inStr = getInStr(val.split(",").length);
            where+=" in ("+inStr+") ";
        }
        else if(operator.equalsIgnoreCase("NOTIN"))
        {
            String inStr = getInStr(val.split(",").length);
            where+=" not in ("+inStr+") ";
        }
        else
        {
            throw new RuntimeException("当前不支持操作符【"+operator+"】");
        }

        // fieldType is the segment's own code, or with a field list the code that getFieldTypeStr
        // derived.
        List<Object> vals = getVal(val,fieldType,operator);

        queryWhereClause.setWhere(where);
        queryWhereClause.setValues(vals);

        return queryWhereClause;
    }

    /**
     * Type codes are S for string, D for date, DT for date-time and N for number (parsed as
     * Double). S applies the LK, LFK and RHK wildcards and splits IN and NOTIN lists. The other
     * types add the value once, or each item for IN and NOTIN, and an unknown code adds nothing.
     */
    private static List<Object> getVal(String val,String fieldType,String operator){
        List<Object> list=new ArrayList<Object>();
        //设置参数值
        if(fieldType.equals("S"))
        {
            // For the value 'ab', LK gives '%ab%', LFK gives 'ab%' and RHK gives '%ab'. Any '%' or
            // '_' already in the value stays in the pattern.
            if("LK".equalsIgnoreCase(operator))
            {
                list.add("%"+val+"%");
            }
            else if("LFK".equalsIgnoreCase(operator))
            {
                list.add(val+"%");
            }
            else if("RHK".equalsIgnoreCase(operator))
            {
                list.add("%"+val);
            }
            else if("IN".equalsIgnoreCase(operator)||"NOTIN".equalsIgnoreCase(operator))
            {
                list.addAll(Arrays.asList(val.split(",")));
            }
            else
            {
                list.add(val);
            }
        }
        else if(fieldType.equals("D"))
        {
            // Each item must match yyyy-MM-dd, and a failed parse surfaces from getDate as a
            // RuntimeException.
            for (String v : splitInList(val,operator)) {
                list.add(getDate(v,"yyyy-MM-dd"));
            }
        }
        else if(fieldType.equals("DT"))
        {
            for (String v : splitInList(val,operator)) {
                list.add(getTimestamp(v,"yyyy-MM-dd HH:mm:ss"));
            }
        }
        else if(fieldType.equals("N"))
        {
            for (String v : splitInList(val,operator)) {
                // Double.valueOf throws NumberFormatException on non-numeric text. Integer columns
                // also get doubles, so '18' becomes 18.0.
                list.add(Double.valueOf(v));
            }
        }
        return list;
    }

    /**
     * For IN and NOTIN this returns the comma-separated items, otherwise the whole value as one
     * item, so D, DT and N share a single loop.
     */
    private static String[] splitInList(String val,String operator){
        if("IN".equalsIgnoreCase(operator)||"NOTIN".equalsIgnoreCase(operator)){
            return val.split(",");
        }
        return new String[]{val};
    }

    /**
     * Rejects null, the empty string and any character other than a letter, digit, '_' or '.'.
     * Character.isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    private static boolean isFieldIdentifier(String name){
        if(name==null||name.isEmpty()){
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(!Character.isLetterOrDigit(c) && c!='_' && c!='.'){
                return false;
            }
        }
        return true;
    }

    /**
     * Joins count placeholders with commas: 3 gives "?,?,?", and 1 or less gives "?".
     */
    private static String getInStr(int count)
    {
        String res = "?";
        while (count>1)
        {
            res+=",?";
            count--;
        }
        return res;
    }

    /**
     * SimpleDateFormat keeps mutable state, so a new one per call avoids sharing it between
     * callers. It parses leniently in the JVM default time zone, so an out-of-range month rolls
     * over, and DateFormat.parse(String) may ignore text after the pattern.
     */
    private static java.sql.Date getDate(String val,String pattern){
        SimpleDateFormat sdf=new SimpleDateFormat(pattern);
        java.sql.Date parse=null;
        try {
            parse = new java.sql.Date(sdf.parse(val).getTime());
        }catch(ParseException e){
            throw new RuntimeException(e);
        }
        return parse;
    }

    /**
     * Follows the same parsing rules as getDate but keeps the time of day, to the second, in a
     * Timestamp.
     */
    private static java.sql.Timestamp getTimestamp(String val,String pattern){
        SimpleDateFormat sdf=new SimpleDateFormat(pattern);
        java.sql.Timestamp parse=null;
        try {
            parse = new java.sql.Timestamp(sdf.parse(val).getTime());
        }catch(ParseException e){
            throw new RuntimeException(e);
        }
        return parse;
    }

    /**
     * Maps the column's declared type to a getVal code. Numeric kinds and OID give N, DateTime
     * gives D when the segment asked for D and DT otherwise, and every other type, including
     * Boolean, Blob and Shape, gives S.
     */
    private static String getFieldTypeStr(FieldType fieldType, String filterType){
        switch (fieldType){
            case Boolean:
            case Byte:
            case String:
            case Blob:
                return "S";
            case Int:
            case Long:
            case Float:
            case Double:
            case Short:
            case Decimal:
                return "N";
            case OID:
                return "N";
            case DateTime:
                //日期字段，需要进一步定义是具体日期
                if(filterType.equals("D")){
                    return "D";
                }else {
                    return "DT";
                }
            case Shape:
                return "S";
            case Text:
                return "S";
            default:
                return "S";
        }
    }
}
