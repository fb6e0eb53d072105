/*
 * Declares an ordered, iterable set of field definitions that can be looked up by position or by
 * name, and added to or removed from.
 */
package com.garralin.adf.gis.geodb.field;

/**
 * 字段集合；按名称查找时不区分大小写
 */
public interface IFields extends Iterable<IField> {

    int getFieldCount();

    boolean contains(String fieldName);

    IField[] toArray();

    void addField(IField field);

    void removeField(int index);

    void removeField(String fieldName);

    /**
     * 按序号取字段，越界时为null
     */
    IField getField(int index);

    /**
     * 按名称取字段，没有时为null
     */
    IField findField(String fieldName);

    /**
     * 按名称取序号，没有时为-1
     */
    int findFieldIndex(String fieldName);
}
