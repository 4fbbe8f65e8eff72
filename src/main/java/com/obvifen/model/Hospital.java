package com.obvifen.model;

import java.io.Serializable;

/**
 * 医院 (organization). Nested in UserModel, so Serializable. id must be non-null in the hospital list.
 */
public class Hospital implements Serializable {
    public String id;
    public String name;
}
