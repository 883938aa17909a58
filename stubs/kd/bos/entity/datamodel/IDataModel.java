/* Stand-in for the platform: the data model of an open form (one record of the form's entity). */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    boolean isInitializing();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    IDataEntityProperty getProperty(String key);

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
