/* Stand-in for the platform: the result of a push (target ids and records, cache page ids, message). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private boolean success;
    private String message = "";
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private Set<Object> targetBillIds = new LinkedHashSet<>();
    private Set<String> dataMutexSrcBillIds = new LinkedHashSet<>();
    private List<String> cachePageIds = new ArrayList<>();
    @JsonIgnore
    private transient List<DynamicObject> targetDataObjects = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public Set<String> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The converted target records (saved when the push saved them, else held under the cache page ids). */
    @JsonIgnore
    public List<DynamicObject> getTargetDataObjects() {
        return targetDataObjects;
    }

    /** The same result without the target records. */
    public ConvertOperationResult createSimpleConvertOperationResult() {
        ConvertOperationResult simple = new ConvertOperationResult();
        simple.success = success;
        simple.message = message;
        simple.sourceEntityNumber = sourceEntityNumber;
        simple.targetEntityNumber = targetEntityNumber;
        simple.targetBillIds.addAll(targetBillIds);
        simple.dataMutexSrcBillIds.addAll(dataMutexSrcBillIds);
        simple.cachePageIds.addAll(cachePageIds);
        return simple;
    }
}
