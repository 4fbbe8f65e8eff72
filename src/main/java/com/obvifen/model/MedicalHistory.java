/*
 * One allergy choice: its display name, its key and whether it is selected.
 */
package com.obvifen.model;

/**
 * 过敏史选项.
 */
public class MedicalHistory {
    public String name;
    public String key;
    public boolean isSelect;
}
