/*
 * Boots the kernel's module set from a module list once the module manager has finished its first
 * sync, then follows later runlevel changes from configuration. postCommission registers a
 * one-shot sync listener and also registers this endpoint as a configuration listener. When the
 * sync completes, the listener unregisters itself and calls initBoot, which reads the list, adds
 * each module with its runlevel and raises the manager to the configured runlevel. mBooted is set
 * at the start of initBoot, so configuration changes are ignored until boot has begun, and a later
 * recommission does not register the listeners again. preDecommission removes the configuration
 * listener.
 */
package org.dorvitor.ext.system.init;

import java.net.URI;
import java.util.Iterator;

import org.dorvitor.container.config.IConfiguration;
import org.dorvitor.container.config.IConfigurationListener;
import org.dorvitor.layer0.boot.BootUtils;
import org.dorvitor.layer0.boot.IModuleManagerSyncListener;
import org.dorvitor.layer0.boot.ModuleManager;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.module.standard.endpoint.StandardTransportImpl;

public class InitEndpoint extends StandardTransportImpl implements IConfigurationListener
    {
    /**
     * Set once initBoot starts and never cleared; it gates both the listener registration in
     * postCommission and the runlevel changes in configurationChanged.
     */
    private boolean mBooted;
    /**
     * Used when dorvitor.init.runlevel is absent or not an integer; the value is then passed on to
     * the module manager as it is.
     */
    private static final int LOAD_ALL_LEVELS = -1;
    
    @Override
    protected void postCommission(INKFRequestContext aContext) throws Exception
        {
        if (!mBooted)
            {
            ModuleManager mm = ModuleManager.getSingleton();
            // Boot waits for the sync callback rather than running here, so modules are added only
            // after the manager has completed a sync.
            mm.registerSyncListener(new InitModuleManagerSyncListener());
            aContext.getKernelContext().getKernel().addConfigurationListener(this);
            }
        }

    private void initBoot() throws Exception
        {
        mBooted = true;
        
        this.getTransportContext().logFormatted(2, "MSG_INIT_STARTED", null);

        IConfiguration config = getTransportContext().getKernelContext().getKernel().getConfiguration();

        // Any failure to read or parse the property, including a null value making parseInt throw,
        // is swallowed by the empty catch and leaves this at -1.
        int limitlevel = LOAD_ALL_LEVELS;
        
        try
            {
            String limitlevelstr = config.getString("dorvitor.init.runlevel");        
            limitlevel = Integer.parseInt(limitlevelstr);
            }
        catch (Exception e)
            {
            }

        if (BootUtils.bootedFromJar(config))
            {
            //Jar boot not yet supported
            System.out.println("Init not implemented from Jar boot yet");
            }
        else
            {
            IHDSNode modHDS = null;

            URI moduleListURI = BootUtils.getInitModules(config);

            if (moduleListURI != null)
                {
                String scheme = moduleListURI.getScheme();
                if (scheme.startsWith("http"))
                    {
                    System.out.println("Init remote module list not supported yet.");
                    }
                else if (scheme.equals("file"))
                    {
                    // Relative module paths in the list are resolved against the install path; for
                    // example, base "file:/inst/" with the value "mod/a" gives "file:/inst/mod/a".
                    URI base = URI.create(BootUtils.getInstallPath(config));
                    
                    modHDS = (IHDSNode)getTransportContext().source(moduleListURI.toString(), IHDSNode.class);
                    if (modHDS != null)
                        {
                        IHDSNodeList moduleNodes = modHDS.getNodes("modules/module");
                        Iterator<IHDSNode> it = moduleNodes.iterator();
                        ModuleManager mm = ModuleManager.getSingleton();
                        
                        while (it.hasNext())
                            {
                            IHDSNode moduleNode = it.next();
                            URI moduleUri = base.resolve((String)moduleNode.getValue());
                            String levelstr = (String)moduleNode.getFirstValue("@runlevel");
                            // Modules default to runlevel 2. An unparsable value is logged and
                            // reset to 2, and a value below 1 is warned about and raised to 2, so
                            // every added module has level 1 or higher.
                            int level = 2;
                            if (levelstr != null)
                                {
                                try
                                    {
                                    level = Integer.parseInt(levelstr);
                                    }
                                catch (Exception e)
                                    {
                                    this.getTransportContext().logRaw(1, "Invalid runlevel for " + moduleUri.toString());
                                    level = 2;
                                    }

                                if (level < 1)
                                    {
                                    this.getTransportContext().logFormatted(1, "WARN_INIT_LEVEL_TOO_LOW", 
                                                new Object[]{moduleUri.toString(), 2});
                                    level = 2;
                                    }
                                }
                            
                            
                            mm.addModule(moduleUri, level);
                            }
                        
                        // In incremental mode the manager is stepped one level at a time; for
                        // example, a runlevel of 4 calls setRunLevel(2), then 3, then 4. With -1
                        // the loop body never runs. Otherwise the manager jumps straight to
                        // limitlevel.
                        boolean incremental = config.getBoolean("dorvitor.init.incremental", false);
                        
                        if (incremental)
                            {
                            for (int steplevel = 2; steplevel < limitlevel+1; steplevel++)
                                {
                                mm.setRunLevel(steplevel);
                                }
                            }
                        else
                            {
                            mm.setRunLevel(limitlevel);
                            }
                        }
                    
                    }
                else
                    {
                    System.err.println("Init does not support scheme for " + moduleListURI);
                    }
                }
            else
                {
                System.err.println("Init cannot load modules dorvitor.init.modules property not found");
                }
            }
        
        // Reports limitlevel, which is -1 when the property was missing or invalid, and is logged
        // even when no modules were loaded.
        this.getTransportContext().logFormatted(2, "MSG_INIT_COMPLETED", new Object[]{limitlevel});
        }



    @Override
    protected void preDecommission(INKFRequestContext aContext) throws Exception
        {
        aContext.getKernelContext().getKernel().removeConfigurationListener(this);
        }


    /**
     * Single-use sync listener: it clears the manager's registered listener before booting, so the
     * boot runs on the first completed sync. Any exception from initBoot is printed and not
     * rethrown.
     */
    class InitModuleManagerSyncListener implements IModuleManagerSyncListener
        {
        @Override
        public void syncComplete()
            {
            ModuleManager.getSingleton().registerSyncListener(null);
            try
                {
                initBoot();
                }
            catch (Exception e)
                {
                //eat it
                e.printStackTrace();
                }
            }
        }


    @Override
    public void configurationChanged(IConfiguration aConfiguration)
        {
        if (mBooted)
            {
            // Once booted, each configuration change reapplies the runlevel with 5 as the default,
            // unlike the -1 that initBoot falls back to.
            int runlevel = aConfiguration.getInt("dorvitor.init.runlevel", 5);
            ModuleManager.getSingleton().setRunLevel(runlevel);
            }
        }

    }
