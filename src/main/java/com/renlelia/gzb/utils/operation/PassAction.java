package com.renlelia.gzb.utils.operation;

public class PassAction extends  Action {
    @Override
    protected void doRun() {

        // Ends the preceding step as well as itself, so a chain waiting on its predecessor can
        // continue.
        if (getPre() != null) {
            getPre().setFinish(true);
        }
        setFinish(true);
    }
}
