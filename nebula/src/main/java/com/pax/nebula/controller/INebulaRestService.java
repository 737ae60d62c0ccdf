/*
 * Declares the REST surface through Spring mapping annotations on interface methods: subscribing a
 * reply URL, creating, sending and receiving messages, checking and opening connections over USB,
 * serial, Bluetooth, cloud or Wi-Fi, syncing bills and cancelling a transaction. Each mapped
 * endpoint answers with a string declared as application/json. Endpoints that take input read it
 * either as a raw body string or as one request parameter.
 */
package com.pax.nebula.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public interface INebulaRestService {

    /**
     * init carries no mapping annotation, so these annotations do not expose it as an endpoint.
     */
    void init() ;
    
    /**
     * replyURL is a required parameter; a request without it is rejected before the method runs.
     */
    @PostMapping(value = {"subscribe"} ,produces = {"application/json"})
    String subscribe(@RequestParam("replyURL") String replyURL);

    /** \~chinese
    * 创建请求
    */
    @PostMapping(value = { "createRequest" }, produces = { "application/json" })
    String createRequest(@RequestBody String request);
    
    /** \~chinese
    * 发送请求
    */
    @RequestMapping(value = { "sendMessage" }, method = RequestMethod.POST, produces = { "application/json" })
    String sendMessage(@RequestParam("message") String message);
    
    /** \~chinese
    * 接收报文
    */
    @PostMapping(value = {"receiveMessage"},produces = {"application/json"})
    String receiveMessage();

    @GetMapping(value = {"isConnected"},produces = {"application/json"})
    String isConnected();
    
    @GetMapping(value = {"connect_deprecated"},produces = {"application/json"})
    String connect();
    
    /**
     * comPort is optional here and in the three port endpoints below, so the method receives null
     * when it is absent.
     */
    @PostMapping(value = {"connectDeviceByUsb"},produces = {"application/json"})
    String usbPortConfig(@RequestParam(value = "comPort", required = false) String comPort);
    
    /**\~chinese
    * 串口配置接口
    */      
    @PostMapping(value = {"connectDeviceBySerialPort"},produces = {"application/json"})
    String serialPortConfig(@RequestParam(value = "comPort", required = false) String comPort);

    @PostMapping(value = {"connectDeviceByBaseSerialPort"},produces = {"application/json"})
    String baseSerialPortConfig(@RequestParam(value = "comPort", required = false) String comPort);

    @PostMapping(value = {"connectDeviceByBt"},produces = {"application/json"})
    String btPortConfig(@RequestParam(value = "comPort", required = false) String comPort);
    
    /**\~chinese   
    * 同步订单记录
    */
    @PostMapping(value = {"syncBill"},produces = {"application/json"})
    String syncBill(@RequestBody String request);

    /**\~chinese
    * 主动去取消交易
    */
    @GetMapping(value = {"cancelTrans"},produces = {"application/json"})
    String cancelTrans();

    /**\~chinese   
    * 绑定设备
    */
    @PostMapping(value = {"connectDeviceByCloud"},produces = {"application/json"})
    String binding(@RequestBody String request);

    @PostMapping(value = {"connectDeviceByWifi"},produces = {"application/json"})
    String setWiFiParam(@RequestParam("host") String host);
}
