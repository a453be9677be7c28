/*
 * Describes command-line options: each entry has a name and a flag for whether it takes a value.
 * One instance acts as the list of allowed options that ParseUtil queries through containsParam.
 */
package com.huawei.gauss.logicrep.om;

import java.util.ArrayList;

public class OptionUtil {
    public static final int WITHOUT_PARAMETER = 1;
    public static final int WITH_PARAMETER = 2;
    public static final int DONOT_EXIST = 3;
    private String cmd;
    private boolean isNeedParam;
    private ArrayList<OptionUtil> optionsList = new ArrayList<OptionUtil>();

    public OptionUtil(){
        
    }

    public OptionUtil(String command, boolean isNeedParam)
    {
        this.cmd = command;
        this.isNeedParam = isNeedParam;
    }

    public String getCmd() {
        return this.cmd;
    }

    public boolean isNeedParam() {
        return this.isNeedParam;
    }

    public OptionUtil addOption(OptionUtil optionUtil)
    {
        this.optionsList.add(optionUtil);
        return this;
    }

    public ArrayList<OptionUtil> getOptionsList()
    {
        return optionsList;
    }

    /**
     * Names match ignoring case and the first match wins, so a later duplicate name is never
     * consulted. An unknown name gives DONOT_EXIST.
     */
    public int containsParam(String paramName)
    {
        for(OptionUtil optionUtil : optionsList)
        {
            if (optionUtil.getCmd().equalsIgnoreCase(paramName))
            {
                if (optionUtil.isNeedParam())
                    return WITH_PARAMETER;
                else
                    return WITHOUT_PARAMETER;
            }
        }
        return DONOT_EXIST;
    }
}
