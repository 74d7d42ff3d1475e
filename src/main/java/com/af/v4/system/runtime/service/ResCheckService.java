/*
 * Runs a resource check once when the Spring bean is created and refuses to let startup finish if
 * any resource fails. Outside the production environment, checkAll walks every injected resource
 * mapper and hands each to checkRes. checkRes tries to read every resource's source and, for
 * mappers that support compiling, parses it as a Program. Each failure is added to a shared
 * message list and counted. Any count above zero makes checkAll log a banner with every collected
 * message and then throw a ServiceException. When nothing fails, a success banner and a random
 * quote are logged instead.
 */
package com.af.v4.system.runtime.service;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 描    述： 服务启动应该在资源检查全部通过的情况下启动
 * 资源的检查，包括文件是否存在，文件内容是否存在异常，这种重复检查，在生产环境应该关闭
 */
@Service
public class ResCheckService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheckService.class);

    /**
     * Shared by every checkRes call in the order the mappers are checked; checkAll prints it
     * numbered from 1 after the summary.
     */
    private static final List<String> ERROR_ARRAY = new ArrayList<>();

    /**
     * 趣味语录
     */
    private static final String[] sentence = {
            "软件开发往往是这样：最开始的90%代码占用了开始的90%的开发时间；剩下10%代码同样需要90%的开发时间。",
            "这不是一个bug，这只是一个未列出来的特性。",
            "作为一个程序员，郁闷的事情是，⾯对一个代码块，却不敢去修改。更糟糕的是，这个代码块还是⾃⼰写的。",
            "在系统测试阶段查找并修复 Bug，花费的时间和工作量是让开发者自己找 Bug 的三倍。在正式上线后查找并修复 Bug，花费的时间和工作量是系统测试阶段的十倍。因此一定要让开发者自己做单元测试。",
            "不要站着调试。站着会让你的耐心减半，而且你需要集中所有精力。",
            "测试可以发现bug的存在，但不能证明bug不存在。",
            "新系统的每个新用户都会发现一类新的Bug。",
            "修复损坏的程序的第一步就是让它不断失败。",
            "有两种方法能写出没有错误的程序；但只有第三种好用。",
            "最危险的是：你写的代码六个月后自己都看不懂。",
            "程序员的三大谎言：这是个简单的改动；这个bug我修好了；代码写完了。",
            "写代码要像写情书一样优雅，要像写遗嘱一样严谨。",
            "代码写的越急，程序跑得越慢。"
    };
    /**
     * Picked at random and logged only when every mapper passes.
     */
    private static final String[] prompt = {
            "在人生的每个阶段，我们都对漫漫前程抱着一份激动的希望，以为奇迹就在前方。然而，人生只是一个个梦想不断破灭的过程。而当我们走出所有曲折的日子时才发现，真正的美好与神奇，已经永远地留在了背后。",
            "但是太阳，他每时每刻都是夕阳也都是旭日。当他熄灭着走下山去收尽苍凉残照之际，正是他在另一面燃烧着爬上山巅布散烈烈朝辉之时。",
            "那一天，我也将沉静着走下山去，扶着我的拐杖。有一天，在某一处山洼里，势必会跑上来一个欢蹦的孩子，抱着他的玩具。当然，那不是我。但是，那不是我吗？",
            "那一天我二十一岁，在我一生的黄金时代，我有好多奢望。我想爱，想吃，还想在一瞬间变成天上半明半暗的云。",
            "生活就是个缓慢受锤的过程，人一天天老下去，奢望也一天天消失，最后变得像挨了锤的牛一样。",
            "围在城里的人想逃出来，城外的人想冲进去。对于婚姻也罢，职业也罢，人生的愿望大都如此。",
            "每个人都有属于自己的一片森林，迷失的人迷失了，相逢的人会再相逢。",
            "孤独一人也没关系，只要能发自内心地爱着一个人，人生就会有救。",
            "所谓活着并不是单纯的呼吸，心脏跳动，而是在这个世界上留下痕迹。",
            "世界上没有一条道路是重复的，也没有一个人生是可以替代的。",
            "卑鄙是卑鄙者的通行证，高尚是高尚者的墓志铭。",
            "乡愁是一枚小小的邮票，我在这头，母亲在那头。",
            "从前的日色变得慢，车，马，邮件都慢，一生只够爱一个人。",
            "生活不止眼前的苟且，还有诗和远方的田野。",
            "如果有来生，要做一棵树，站成永恒，没有悲欢的姿势。",
            "岁月极美，在于它必然流逝。春花，秋月，夏日，冬雪。",
            "人活一世，草木一秋，无论长短，总得有些意思。",
            "不要因为走得太远，而忘记为什么出发。",
            "人生如逆旅，我亦是行人。",
            "你知道的越多，你不知道的越多。",
            "知我者谓我心忧，不知我者谓我何求。",
            "生活是很好玩的，它会带来很多惊喜，也会有些失落，但无论如何，都要走下去。",
            "燕子去了，有再来的时候；杨柳枯了，有再青的时候；桃花谢了，有再开的时候，但是聪明的，你告诉我，我们的日子为什么一去不复返呢？",
    };

    private final ApplicationService applicationService;
    /**
     * All resource mapper beans the container supplies, checked one after another in list order.
     */
    private final List<AbstractResourceMapper<?>> abstractResourceMappers;

    public ResCheckService(ApplicationService applicationService, List<AbstractResourceMapper<?>> abstractResourceMappers) {
        this.applicationService = applicationService;
        this.abstractResourceMappers = abstractResourceMappers;
    }



    @PostConstruct
    public void checkAll() {
        EnvType envType = applicationService.getEnvType();
        if (envType == EnvType.PROD) {
            //生产环境不检查
            LOGGER.info("==================跳过资源检查==================");
            return;
        }
        LOGGER.info("==================开始资源强制检查==================");
        // Set once any mapper reports errors; later mappers are still checked, so the log covers
        // every resource type.
        boolean throwError = false;
        StringBuilder msg = new StringBuilder("检查结果：");
        // The flag is raised only for the duration of the loop and removed right after it, so
        // mapper behaviour keyed on it applies only while the check runs.
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.set(true);
        for (AbstractResourceMapper<?> mapper : this.abstractResourceMappers) {
            // For example, two mappers returning 0 and 3 add a single summary line for the second
            // one, saying its check failed with 3 errors.
            int errorNum = checkRes(mapper);
            if (errorNum > 0) {
                throwError = true;
                //如果错误，汇总到集合，打印在了最后
                msg.append("\n * >>>ERROR: ").append(mapper.getResType()).append("强制检查未通过，共有").append(errorNum).append("项错误");
            }
        }
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.remove();

        // Failure path: log the banner, the per-mapper summary and each collected error, then
        // abort.
        if (throwError) {
            String errorWelcome = "/***\n" +
                    " * _ooOoo_\n" +
                    " * o8888888o\n" +
                    " * 88\" . \"88\n" +
                    " * (| -_- |)\n" +
                    " *  O\\ = /O\n" +
                    " * ___/`---'\\____\n" +
                    " * .   ' \\\\| |// `.\n" +
                    " * / \\\\||| : |||// \\\n" +
                    " * / _||||| -:- |||||- \\\n" +
                    " * | | \\\\\\ - /// | |\n" +
                    " * | \\_| ''\\---/'' | |\n" +
                    " * \\ .-\\__ `-` ___/-. /\n" +
                    " * ___`. .' /--.--\\ `. . __\n" +
                    " * .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                    " * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                    " * \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                    " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                    " * `=---='\n" +
                    " * .............................................\n" +
                    " * 佛曰：bug泛滥，我已瘫痪！\n";
            // The random bounds run from 0 to the last index, so any quote in the array can be
            // chosen.
            msg.append("\n * >>> 至理名言：").append(sentence[CommonTools.getRandomNumber(0, sentence.length - 1)]);
            errorWelcome = errorWelcome + "\n * " + msg + "\n";
            LOGGER.error(errorWelcome);
            // Messages come from every failing mapper, in the order checkRes recorded them.
            for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                LOGGER.error(" * " + (i + 1) + ". " + ERROR_ARRAY.get(i));

            }
            LOGGER.error("==================资源强制检查完成==================\n");
            // Waits one second after the error log before aborting. An interrupt during the wait
            // is rethrown as a RuntimeException in place of the ServiceException.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The message says the program was stopped because the resource check failed.
            throw new ServiceException("资源检查未通过，程序已强制中止");
        }
        String successWelcome = "/***\n" +
                " *                    _ooOoo_\n" +
                " *                   o8888888o\n" +
                " *                   88\" . \"88\n" +
                " *                   (| -_- |)\n" +
                " *                    O\\ = /O\n" +
                " *                ____/`---'\\____\n" +
                " *              .   ' \\\\| |// `.\n" +
                " *               / \\\\||| : |||// \\\n" +
                " *             / _||||| -:- |||||- \\\n" +
                " *               | | \\\\\\ - /// | |\n" +
                " *             | \\_| ''\\---/'' | |\n" +
                " *              \\ .-\\__ `-` ___/-. /\n" +
                " *           ___`. .' /--.--\\ `. . __\n" +
                " *        .\"\" '< `.___\\_<|>_/___.' >'\"\".\n" +
                " *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |\n" +
                " *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /\n" +
                " * ======`-.____`-.___\\_____/___.-`____.-'======\n" +
                " *                    `=---='\n" +
                " *\n" +
                " * .............................................\n" +
                " *          佛祖保佑             永无BUG\n" +
                " */";

        LOGGER.info(successWelcome);
        // Only reached when no mapper reported an error.
        LOGGER.info("每日一句：{}", prompt[CommonTools.getRandomNumber(0, prompt.length - 1)]);
    }


    /**
     * Counts the failing resources of one mapper, logs a per-type summary, and appends a detailed
     * message to ERROR_ARRAY for each failure.
     */
    private int checkRes(AbstractResourceMapper<? extends AbstractResourceMapper.CommonResource> mapper) {
        Map<String, ?> resMap = mapper.getAllMap();
        // The counters are AtomicIntegers because the forEach lambda cannot reassign local ints;
        // here they serve as mutable holders.
        AtomicInteger processed = new AtomicInteger(1);
        AtomicInteger success = new AtomicInteger(0);
        AtomicInteger error = new AtomicInteger(0);
        int size = resMap.size();
        LOGGER.info("检查{}资源，共 {} 个...", mapper.getResType(), size);
        // Each key is resolved through getResource, which sits outside the try, so an exception
        // there ends this mapper's check instead of being counted.
        resMap.forEach((key, value) -> {
            //先处理，解析到各自的变量中
            AbstractResourceMapper.CommonResource resource = mapper.getResource(key);
            String alias = resource.getAlias();
            String path = resource.getPath();
            // An exception while reading the source or building the Program lands in the outer
            // catch and is reported as a path that points to nothing.
            try {
                // Mappers that cannot compile count every resolved resource as correct without
                // reading its source.
                if (mapper.isSupportCompile()) {
                    String source = resource.getSource();
                    Program program = new Program(source);
                    try {
                        program.parse();
                        success.addAndGet(1);
                    } catch (RuntimeException e) {
                        ERROR_ARRAY.add(mapper.getResType() + "资源[" + alias + "](" + path + ")编译错误，" + e.getMessage());
                        error.addAndGet(1);
                    }
                } else {
                    success.addAndGet(1);
                }
            } catch (RuntimeException e) {
                //取文件内容的位置，本身就意味着不存在和其他情况，所以单独的提示
                ERROR_ARRAY.add(mapper.getResType() + "资源文件[" + alias + "]指向了一个不存在的位置：" + path);
                error.addAndGet(1);
            }
            // Incremented once per resource after its outcome is recorded.
            processed.addAndGet(1);
        });
        // For example, 5 resources with one parse failure produce "共 5 个,正确 4 个,错误 1 个", logged at
        // error level.
        String resultMsg = mapper.getResType() + "资源检查完成，共 " + size + " 个,正确 " + success.get() + " 个,错误 " + error.get() + " 个";
        if (error.get() > 0) {
            LOGGER.error(resultMsg);
        } else {
            LOGGER.info(resultMsg);
        }
        // checkAll treats any non-zero return as a failed check for the whole startup.
        return error.get();
    }


}
