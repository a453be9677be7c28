/*
 * Turns the argument array into a CommandUtil by checking each "-name" against the allowed options
 * in an OptionUtil. Options without a value use one slot and options with a value use two. The
 * first bad or unknown argument stops parsing with an exception.
 */
package com.huawei.gauss.logicrep.om;

import com.huawei.gauss.logicrep.exception.LogicrepExceptionImpl;
import com.huawei.gauss.logicrep.sdk.LogicRepErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParseUtil.class);

    public CommandUtil parse(OptionUtil optionUtil, String[] args) throws LogicrepExceptionImpl {
        CommandUtil commandUtil = new CommandUtil();

        // The loop index moves by 1 or 2 inside the switch, depending on the option kind. An empty
        // array returns an empty CommandUtil.
        for(int loop=0; loop<args.length;){
            String option = args[loop];
            option = option.trim();
            if (!option.startsWith("-")) {
                throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_ILLEGAL_COMMANDLINE_PARAMETER+
                    "Please check the input parameters, the command name must be start with -.");
            }

            // skip the leading "-"
            option = option.substring(1);
            
            
            // The name is stored as typed, while the lookup ignores case.
            int type = optionUtil.containsParam(option);
            switch (type) {
                case OptionUtil.WITHOUT_PARAMETER: {
                    commandUtil.addCommand(option, null);
                    loop++;
                    break;
                }
                case OptionUtil.WITH_PARAMETER: {
                    if (loop + 1 >= args.length) {
                        throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_ILLEGAL_COMMANDLINE_PARAMETER+
                            "Please check the input parameters, the command -" + option + " needs a value.");
                    }
                    // The next argument is taken as the value even if it starts with "-". Example:
                    // with a taking a value and b not, "-a x -b" stores a=x and b=null.
                    commandUtil.addCommand(option, args[loop + 1].trim());
                    loop+=2;
                    break;
                }
                case OptionUtil.DONOT_EXIST: {
                    LOGGER.error("{} The input parameter command may be incorrect, please check it.",
                        LogicRepErrorCode.ERR_ILLEGAL_COMMANDLINE_PARAMETER);

                    throw new LogicrepExceptionImpl(LogicRepErrorCode.ERR_ILLEGAL_COMMANDLINE_PARAMETER+
                        "The input parameter command may be incorrect, please check it.");
                }
                // containsParam returns only the three constants above, so this branch is not
                // reached.
                default:
                	break;
            }
        }
        return commandUtil;
    }
}
