package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of entity rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
