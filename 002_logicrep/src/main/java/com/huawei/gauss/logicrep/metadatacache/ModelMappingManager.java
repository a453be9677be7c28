/*
 * Holds the single replication mapping chosen for this process and looks up table mappings in it.
 * init loads it through ModelMapping.getRepModelMapping and checks its data sources, then stores
 * it and publishes the source and destination names to RepOptions. Once a mapping is stored, later
 * calls to init do nothing.
 */
package com.huawei.gauss.logicrep.metadatacache;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.om.RepOptions;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import java.util.List;

public class ModelMappingManager{
    private static ModelMappingManager instance = null;
    /**
     * This field is static, so every caller shares it no matter which instance it goes through.
     */
    private static ModelMapping repModelMapping = null;

    private ModelMappingManager(){}

    public static ModelMappingManager getInstance(){
        if(instance == null){
            instance = new ModelMappingManager();
        }
        return instance;
    }

    public void init() throws Exception{
        if(repModelMapping ==null){
            ModelMapping modelMapping = ModelMapping.getRepModelMapping();
            if(modelMapping ==null){
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_REPNAME_MISMATCH
                    +"failed to get replication configuration specified by " + RepOptions.getRepName());
            }

            // The datasource check runs before the mapping and the names are published, so a name
            // missing from the cache leaves both unchanged and a later call checks again.
            modelMapping.checkDatasourceInfo();
            repModelMapping = modelMapping;
            RepOptions.setSrcDSName(repModelMapping.getMapDatasource().getSrcName());
            RepOptions.setDstDSName(repModelMapping.getMapDatasource().getDstName());
        }
    }

    public ModelMapping getCurrentModelMapping(){
        return repModelMapping;
    }

    /**
     * Needs a successful init first; returns the first mapping whose source table and source user
     * both match ignoring case, or null.
     */
    public TableMapInfoImpl getTableMapInfo(String tabName, String userName){
        List<TableMapInfoImpl> tableMapList = repModelMapping.getTableMapList();
        for (TableMapInfoImpl tableMapInfo: tableMapList){
            if(tabName.equalsIgnoreCase(tableMapInfo.getSrcTableName()) && userName.equalsIgnoreCase(tableMapInfo.getSrcUserName())){
                return tableMapInfo;
            }
        }
        return null;
    }
}
