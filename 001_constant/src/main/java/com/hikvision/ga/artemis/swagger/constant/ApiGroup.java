/*
 * Mutable record of an API group that points to its parent by name, not by reference. build()
 * returns an empty instance, and each setter returns this, so a group can be filled in one chained
 * call.
 */
package com.hikvision.ga.artemis.swagger.constant;

public class ApiGroup {
    //分组名字
    private String name;

    //分组描述
    private String description;

    //父分组名
    private String parentName;

    public String getName() {
        return name;
    }

    public ApiGroup setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ApiGroup setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getParentName() {
        return parentName;
    }

    public ApiGroup setParentName(String parentName) {
        this.parentName = parentName;
        return this;
    }

    /**
     * Every field stays null until its setter is called.
     */
    public static ApiGroup build() {
        return new ApiGroup();
    }
}
