/*
 * Maps each supported browser name to the code that creates its Selenium WebDriver. When the
 * WebDriverManager type is requested, each constant first runs setupWdm for its browser's driver,
 * then builds the driver from the options, which must be that browser's options class or the cast
 * throws ClassCastException. parse turns user text into a constant, and RunOptions lists these
 * constants' names as the allowed selenium.browser values.
 */
package torrotro.configs;

import io.github.bonigarcia.wdm.WebDriverManager;

import java.util.Arrays;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.AbstractDriverOptions;
import org.openqa.selenium.safari.SafariDriver;
import org.openqa.selenium.safari.SafariOptions;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.libraries.selenium.WebDriverManagerType;

public enum SeleniumBrowserType {
    chrome {
        @Override
        public WebDriver getDriver(WebDriverManagerType webDriverManagerType, AbstractDriverOptions<?> options) {
            if (webDriverManagerType == WebDriverManagerType.WebDriverManager) {
                setupWdm(WebDriverManager.chromedriver());
            }
            return new ChromeDriver((ChromeOptions) options);
        }
    },
    firefox {
        @Override
        public WebDriver getDriver(WebDriverManagerType webDriverManagerType, AbstractDriverOptions<?> options) {
            if (webDriverManagerType == WebDriverManagerType.WebDriverManager) {
                setupWdm(WebDriverManager.firefoxdriver());
            }
            return new FirefoxDriver((FirefoxOptions) options);
        }
    },
    edge {
        @Override
        public WebDriver getDriver(WebDriverManagerType webDriverManagerType, AbstractDriverOptions<?> options) {
            if (webDriverManagerType == WebDriverManagerType.WebDriverManager) {
                setupWdm(WebDriverManager.edgedriver());
            }
            return new EdgeDriver((EdgeOptions) options);
        }
    },
    safari {
        @Override
        public WebDriver getDriver(WebDriverManagerType webDriverManagerType, AbstractDriverOptions<?> options) {
            if (webDriverManagerType == WebDriverManagerType.WebDriverManager) {
                setupWdm(WebDriverManager.safaridriver());
            }
            return new SafariDriver((SafariOptions) options);
        }
    };

    public abstract WebDriver getDriver(WebDriverManagerType webDriverManagerType, AbstractDriverOptions<?> options);

    /**
     * Trims and lower-cases the input before comparing with the lower-case constant names, so '
     * Firefox ' gives firefox; an unknown name throws IllegalArgumentException listing the valid
     * values.
     */
    public static SeleniumBrowserType parse(String name) {
        String stdName = name.trim().toLowerCase();
        return Arrays.stream(SeleniumBrowserType.values())
                .filter(e -> stdName.equals(e.toString()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name +
                        " is not valid selenium.browser value. Possibile values are " + Arrays.toString(values())
                        + "."));
    }

    /**
     * Logs the manager's cache and architecture settings only when the log level's ordinal is at
     * or below Fine's, then calls setup in every case.
     */
    private static void setupWdm(WebDriverManager driverManager) {
        if (Main.log.getLevel().ordinal() <= AdaptiveOut.Level.Fine.ordinal()) {
            io.github.bonigarcia.wdm.config.Config cfg = driverManager.config();
            Main.log.fine("WDM Cache path: " + cfg.getCachePath());
            Main.log.fine("WDM Cache folder: " + cfg.getCacheFolder().toPath().toAbsolutePath().normalize());
            Main.log.fine("WDM Properties: " + cfg.getProperties());
            Main.log.fine("WDM architecture: " + cfg.getArchitecture());
        }
        driverManager.setup();
    }
}
