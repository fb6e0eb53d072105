/*
 * Writes a Java source that declares BuildTime with the current local timestamp into the package
 * folder under the output root given as the second argument. It then compiles that source in place
 * with the JDK's system compiler and deletes it, whether or not compiling succeeded. The first
 * argument is only printed. A failed write ends the run before compiling.
 */
package com.garralin.adf.dms.charts.check;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

public class BuildApp
{
    public static void main(String[] args ) {
        try {
            System.out.println(args[0]);
            System.out.println(args[1]);

            // The folder is not created here, so it must already exist; otherwise FileWriter
            // throws and the catch below returns.
            String outputDir = args[1] + "/com/garralin/adf/dms/charts/check";

            //----------------- 更新build time ------------------
            String buildTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String javaCode = "package com.garralin.adf.dms.charts.check;\n" +
                    "class BuildTime {\n" +
                    "    static final String BUILD_TIME = \"" + buildTime + "\";\n" +
                    "}\n";

            File javaFile = new File(outputDir, "BuildTime.java");
            System.out.println("BuildTime.java generated at: " + javaFile.getAbsolutePath());

            // try-with-resources closes and flushes the writer before the compiler reads the file.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(javaFile))) {
                writer.write(javaCode);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            //----------------- 编译BuildTime.java为BuildTime.class -------------------

            // 获取Java编译器
            JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

            if (compiler != null) {
                // 使用编译器编译生成的Java代码
                int result = compiler.run(null, null, null, javaFile.getPath());
                if (result == 0) {
                    System.out.println("BuildTime.class generated successfully in: " + outputDir);
                } else {
                    System.err.println("Failed to compile BuildInfo.java");
                }
            } else {
                System.err.println("No Java compiler available. Ensure you are using a JDK, not a JRE.");
            }

            //----------------- 删除 -------------------
            javaFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
