// Stands in for the Dorvitor kernel: where the kernel is installed and what it boots.
package org.dorvitor.layer0.boot;

import java.io.File;
import java.net.URI;

import org.dorvitor.container.config.IConfiguration;

public class BootUtils
    {
    /**
     * The file URI of dorvitor.install.path, against the working directory; the working directory
     * when it is not set.
     */
    public static String getInstallPath(IConfiguration aConfig)
        {
        String path = aConfig.getString("dorvitor.install.path");
        return new File(path == null ? "" : path).getAbsoluteFile().toURI().toString();
        }

    public static boolean bootedFromJar(IConfiguration aConfig)
        {
        return getInstallPath(aConfig).endsWith(".jar");
        }

    /**
     * dorvitor.init.modules against the install path, or null when it is not set.
     */
    public static URI getInitModules(IConfiguration aConfig)
        {
        String modules = aConfig.getString("dorvitor.init.modules");
        return modules == null ? null : URI.create(getInstallPath(aConfig)).resolve(modules);
        }
    }
