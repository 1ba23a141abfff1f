package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the planning app's FetchDataQueryModule: what one data-source config reads, namely the source
 * entity, its fields and filters, and which source field gives each standard order field.
 */
public class FetchDataQueryModule {

    private final String mt;
    private final Map<String, Object> fieldMap;

    public FetchDataQueryModule(String mt, Map<String, Object> fieldMap) {
        this.mt = mt;
        this.fieldMap = fieldMap;
    }

    public String getMt() {
        return mt;
    }

    public String getOql() {
        Set<String> sources = new LinkedHashSet<>(16);
        fieldMap.values().forEach(v -> sources.add(v.toString()));
        return String.join(",", sources);
    }

    public QFilter[] getqFilters() {
        return new QFilter[0];
    }

    public Map<String, Object> getFieldMap() {
        return fieldMap;
    }
}
